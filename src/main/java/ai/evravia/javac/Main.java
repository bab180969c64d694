package ai.evravia.javac;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * the start: compiles with the JDK's own compiler over javac's command line, then prints, for each file an annotation
 * processor created, the Java source it came from.
 */
public final class Main {

	private Main() {
	}

	/** compiles, prints the report on stdout, and exits 0 when the compile succeeded, 1 when not. */
	public static void main(String[] args) throws IOException {
		// "-d out -cp lib src/A.java" gives the options [-d, out, -cp, lib] and the source src/A.java.
		List<String> options = new ArrayList<String>();
		List<String> sources = new ArrayList<String>();
		for (String arg : args) {
			(arg.endsWith(".java") ? sources : options).add(arg);
		}
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		StandardJavaFileManager standard = compiler.getStandardFileManager(null, null, null);
		RecordingFileManager manager = new RecordingFileManager(standard);
		JavaCompiler.CompilationTask task = compiler.getTask(null, manager, null, options, null, standard.getJavaFileObjectsFromStrings(sources));
		// After getTask, which applies -processorpath and -cp to the file manager. A null Setup
		// leaves the task to javac, its own error for an unknown -processor included.
		Origins.Setup setup = Origins.needed() ? Origins.processors(options, manager) : null;
		boolean success;
		if (setup == null) {
			success = task.call();
		} else {
			try {
				task.setProcessors(setup.processors);
				success = task.call();
			} finally {
				setup.close();
			}
		}
		for (String line : manager.report) {
			System.out.println(line);
		}
		System.exit(success ? 0 : 1);
	}

}
