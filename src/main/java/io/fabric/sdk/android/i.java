package io.fabric.sdk.android;

import android.content.Context;

import io.fabric.sdk.android.services.b.m;
import io.fabric.sdk.android.services.common.r;

import java.io.File;
import java.util.Collection;

/**
 * Kits are ordered by the dependencies declared in their class annotation, which is read once into
 * j.
 */
public abstract class i<Result> implements Comparable {
    Context g;
    Fabric e;
    r i_2;
    f_2<Result> h;
    final io.fabric.sdk.android.services.b.d_2 j = getClass().getAnnotation(io.fabric.sdk.android.services.b.d_2.class);
    h<Result> f = new h<>(this);


    void a(Context context, Fabric fabric, f_2<Result> initializationCallback, r idProvider) {
        this.e = fabric;
        this.g = new d_2(context, this.b(), t());
        this.h = initializationCallback;
        this.i_2 = idProvider;
    }

    final void p() {
        this.f.a(this.e.e(), new Void[]{null});
    }

    protected boolean a_() {
        return true;
    }

    protected void a(Result result) {
    }

    protected void b(Result result) {
    }

    protected r q() {
        return i_2;
    }

    protected abstract Result f();

    public abstract String a();

    public Context r() {
        return this.g;
    }

    public Fabric s() {
        return this.e;
    }

    public String t() {
        // For example, a kit whose b() returns "x" gets ".Fabric/x" where the separator is "/".
        return ".Fabric" + File.separator + this.b();
    }

    public abstract String b();

    /**
     * The cast is unchecked, so comparing with an object that is not an i throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return this.a((i) o);
    }

    protected Collection<m> v() {
        return this.f.c();
    }

    /**
     * Kits that depend on the other kit sort after it; annotated kits sort
     * after kits without the annotation.
     */
    public int a(i other) {
        // Returns zero when neither kit depends on the other and both or neither carry the
        // annotation.
        int res = 0;
        if (this.b(other)) {
            res = 1;
        } else if (other.b(this)) {
            res = -1;
        } else if (this.u() && !other.u()) {
            res = 1;
        } else if (!this.u() && other.u()) {
            res = -1;
        }

        return res;
    }

    /**
     * True when the annotation of this kit lists a class the other kit is an instance of.
     */
    boolean b(i other) {
        boolean res = false;
        // A kit without the annotation depends on nothing.
        if (this.u()) {
            Class[] classes = this.j.a();
            for (Class clz : classes) {
                if (clz.isAssignableFrom(other.getClass())) {
                    return true;
                }
            }
        }
        return res;
    }

    boolean u() {
        return this.j != null;
    }

}
