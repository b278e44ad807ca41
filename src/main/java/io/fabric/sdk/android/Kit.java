package io.fabric.sdk.android;

import android.content.Context;

import io.fabric.sdk.android.services.common.IdManager;
import io.fabric.sdk.android.services.concurrency.DependsOn;
import io.fabric.sdk.android.services.concurrency.Task;

import java.io.File;
import java.util.Collection;

/**
 * Kits are ordered by the dependencies declared in their class annotation, which is read once into
 * dependsOnAnnotation.
 */
public abstract class Kit<Result> implements Comparable {
    Context context;
    Fabric fabric;
    IdManager idManager;
    InitializationCallback<Result> initializationCallback;
    final DependsOn dependsOnAnnotation = getClass().getAnnotation(DependsOn.class);
    InitializationTask<Result> initializationTask = new InitializationTask<>(this);


    void injectParameters(Context context, Fabric fabric, InitializationCallback<Result> initializationCallback, IdManager idManager) {
        this.fabric = fabric;
        this.context = new FabricContext(context, this.getIdentifier(), getPath());
        this.initializationCallback = initializationCallback;
        this.idManager = idManager;
    }

    final void initialize() {
        this.initializationTask.executeOnExecutor(this.fabric.getExecutorService(), new Void[]{null});
    }

    protected boolean onPreExecute() {
        return true;
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled(Result result) {
    }

    protected IdManager getIdManager() {
        return idManager;
    }

    protected abstract Result doInBackground();

    public abstract String getVersion();

    public Context getContext() {
        return this.context;
    }

    public Fabric getFabric() {
        return this.fabric;
    }

    public String getPath() {
        // For example, a kit whose getIdentifier() returns "x" gets ".Fabric/x" where the separator is "/".
        return ".Fabric" + File.separator + this.getIdentifier();
    }

    public abstract String getIdentifier();

    /**
     * The cast is unchecked, so comparing with an object that is not a Kit throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return this.compareTo((Kit) o);
    }

    protected Collection<Task> getDependencies() {
        return this.initializationTask.getDependencies();
    }

    /**
     * Kits that depend on the other kit sort after it; annotated kits sort
     * after kits without the annotation.
     */
    public int compareTo(Kit other) {
        // Returns zero when neither kit depends on the other and both or neither carry the
        // annotation.
        int res = 0;
        if (this.containsAnnotatedDependency(other)) {
            res = 1;
        } else if (other.containsAnnotatedDependency(this)) {
            res = -1;
        } else if (this.hasAnnotatedDependency() && !other.hasAnnotatedDependency()) {
            res = 1;
        } else if (!this.hasAnnotatedDependency() && other.hasAnnotatedDependency()) {
            res = -1;
        }

        return res;
    }

    /**
     * True when the annotation of this kit lists a class the other kit is an instance of.
     */
    boolean containsAnnotatedDependency(Kit other) {
        boolean res = false;
        // A kit without the annotation depends on nothing.
        if (this.hasAnnotatedDependency()) {
            Class[] classes = this.dependsOnAnnotation.value();
            for (Class clz : classes) {
                if (clz.isAssignableFrom(other.getClass())) {
                    return true;
                }
            }
        }
        return res;
    }

    boolean hasAnnotatedDependency() {
        return this.dependsOnAnnotation != null;
    }

}
