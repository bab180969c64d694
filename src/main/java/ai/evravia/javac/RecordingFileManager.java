package ai.evravia.javac;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;

/**
 * the file manager the compile runs over: forwards to the standard one, and records each file an annotation processor
 * creates, with the Java source it came from, as a line of the report.
 */
final class RecordingFileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {

	/**
	 * the report, one line per created file in the order created, such as {@code gen/app/AlphaMade.java <- src/app/Alpha.java}
	 * or {@code out/all.txt <- (unattributed)}.
	 */
	final List<String> report = new ArrayList<String>();

	RecordingFileManager(StandardJavaFileManager manager) {
		super(manager);
	}

	@Override
	public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) throws IOException {
		return recordCurrent(super.getJavaFileForOutput(location, className, kind, sibling));
	}

	@Override
	public FileObject getFileForOutput(Location location, String packageName, String relativeName, FileObject sibling) throws IOException {
		return recordCurrent(super.getFileForOutput(location, packageName, relativeName, sibling));
	}

	/** the file, recorded from {@link Origins#CURRENT} when a processor is creating it; with no value it is javac's own output. */
	private <F extends FileObject> F recordCurrent(F file) {
		Origins.Creating creating = Origins.CURRENT.get();
		if (creating != null) {
			record(file, creating.source);
		}
		return file;
	}

	private void record(FileObject file, FileObject source) {
		report.add(file.getName() + " <- " + ((source == null) ? "(unattributed)" : source.getName()));
	}

}
