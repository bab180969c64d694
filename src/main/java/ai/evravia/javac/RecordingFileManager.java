package ai.evravia.javac;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

	/**
	 * what javac's Filer asks for from Java 18 on, in place of {@link #getJavaFileForOutput}. Without {@code @Override}, as
	 * {@link Origins.Environment#isPreviewEnabled}, so it still builds for Java 8.
	 */
	public JavaFileObject getJavaFileForOutputForOriginatingFiles(Location location, String className, JavaFileObject.Kind kind, FileObject... originatingFiles) throws IOException {
		return recordOriginating(getJavaFileForOutput(location, className, kind, sibling(originatingFiles)), originatingFiles);
	}

	/** what javac's Filer asks for from Java 18 on, in place of {@link #getFileForOutput}. */
	public FileObject getFileForOutputForOriginatingFiles(Location location, String packageName, String relativeName, FileObject... originatingFiles) throws IOException {
		return recordOriginating(getFileForOutput(location, packageName, relativeName, sibling(originatingFiles)), originatingFiles);
	}

	/** the file, recorded from {@link Origins#CURRENT} when a processor is creating it; with no value it is javac's own output. */
	private <F extends FileObject> F recordCurrent(F file) {
		Origins.Creating creating = Origins.CURRENT.get();
		if (creating != null) {
			record(file, creating.source);
		}
		return file;
	}

	/**
	 * the file, recorded from the originating files unless {@link Origins#CURRENT} has recorded it already: from the one
	 * Java source when they are all that file, else unattributed.
	 */
	private <F extends FileObject> F recordOriginating(F file, FileObject... originatingFiles) {
		if (Origins.CURRENT.get() == null) {
			// As in Origins.sourceOf, files are compared by URI: [A.java, A.java] gives A.java,
			// [A.java, B.java], [A.class] and [] give null.
			Set<URI> uris = new HashSet<URI>();
			for (FileObject origin : originatingFiles) {
				uris.add((origin instanceof JavaFileObject && ((JavaFileObject) origin).getKind() == JavaFileObject.Kind.SOURCE) ? origin.toUri() : null);
			}
			record(file, (uris.size() == 1 && !uris.contains(null)) ? originatingFiles[0] : null);
		}
		return file;
	}

	private void record(FileObject file, FileObject source) {
		report.add(file.getName() + " <- " + ((source == null) ? "(unattributed)" : source.getName()));
	}

	/** the sibling the JDK's default hands on: the first originating file, if any. */
	private static FileObject sibling(FileObject... originatingFiles) {
		return (originatingFiles.length > 0) ? originatingFiles[0] : null;
	}

}
