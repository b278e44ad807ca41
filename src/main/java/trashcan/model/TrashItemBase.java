package trashcan.model;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.FileUtils;

import trashcan.exception.TrashOperationException;

/**
 * A source file and the path it moves or is copied to. The entry itself stands for the source
 * file, so FileUtils can take it as the source of a move and delete the real source afterwards.
 */
public abstract class TrashItemBase extends File implements TrashEntry {

	protected File sourceFile;
	protected String targetPath;

	public TrashItemBase(File file) {
		super(file.getAbsolutePath());
		this.sourceFile = file;
	}

	/**
	 * The target is the entry's name inside the target of its parent entry.
	 */
	public TrashItemBase(File file, TrashEntry parent, String name) {
		this(file);
		this.targetPath = parent.getTargetPath() + "/" + name;
	}

	@Override
	public File getSourceFile() {
		return sourceFile;
	}

	@Override
	public String getTargetPath() {
		return targetPath;
	}

	public File getTargetFile() {
		return new File(targetPath);
	}

	@Override
	public boolean move(ConflictMode mode, AtomicBoolean cancel) throws IOException {
		File target = prepareTarget(mode);
		return FileUtils.moveOrCopyFile(ImageViewerApp.getInstance(), this, target, cancel);
	}

	/**
	 * Copies the source to the target; the source stays.
	 */
	public boolean copy(ConflictMode mode, AtomicBoolean cancel) throws IOException {
		File target = prepareTarget(mode);
		return FileUtils.copyFile(ImageViewerApp.getInstance(), sourceFile, target, cancel);
	}

	/**
	 * Applies the conflict mode to an existing target and makes the target's parent folders.
	 */
	private File prepareTarget(ConflictMode mode) {
		File target = getTargetFile();
		if (target.exists()) {
			switch (mode) {
				case ReqConfirm:
					throw new TrashOperationException(TrashOperationException.ErrorType.ALREADY_EXIST,
							target.getName(), target.getAbsolutePath());
				case Rename:
					target = freeName(target);
					targetPath = target.getAbsolutePath();
					break;
				case OverWrite:
					// FileUtils deletes the existing target before it moves or copies
					break;
			}
		}
		File parent = target.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		return target;
	}

	/**
	 * "a.txt" becomes "a (1).txt", "a (2).txt" ... until the name is free.
	 */
	static File freeName(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		File free = file;
		for (int i = 1; free.exists(); i++) {
			free = new File(file.getParentFile(), base + " (" + i + ")" + ext);
		}
		return free;
	}
}
