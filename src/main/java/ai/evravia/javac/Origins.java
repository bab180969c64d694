package ai.evravia.javac;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import javax.annotation.processing.Completion;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.Processor;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.FileObject;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardLocation;

/**
 * attributes each file an annotation processor creates to the Java source its originating elements came from, by
 * wrapping the processors so that their filer records that source on the current thread while the file is created.
 */
final class Origins {

	/**
	 * Set only while a create call on this thread is in flight and removed in its finally block,
	 * so no value is present between calls. A present Creating with a null source means a file is
	 * being created but no single source could be found.
	 */
	static final ThreadLocal<Creating> CURRENT = new ThreadLocal<Creating>();

	/** the Java source a generated file is being created for, for the {@code createXxxFile} call in flight on this thread. */
	static final class Creating {

		final FileObject source;

		Creating(FileObject source) {
			this.source = source;
		}

	}

	private Origins() {
	}

	/**
	 * whether origin recording is needed: the {@code evravia.javac.recordOrigins} property decides when set,
	 * otherwise it is true on Java 1.x and up to 17, false from 18 on.
	 */
	static boolean needed() {
		String forced = System.getProperty("evravia.javac.recordOrigins");
		if (forced != null) {
			return Boolean.parseBoolean(forced);
		}
		// "1.8" gives true, "17" true, "21" false.
		String spec = System.getProperty("java.specification.version", "");
		if (spec.startsWith("1.")) {
			return true;
		}
		try {
			return Integer.parseInt(spec) < 18;
		} catch (NumberFormatException ignored) {
			// an unrecognised version string: do nothing, the safe default
			return false;
		}
	}

	/** the processors {@link #processors} resolved, and the loader that must stay open while they run. */
	static final class Setup implements Closeable {

		final List<Processor> processors;

		private final ClassLoader loader;

		Setup(List<Processor> processors, ClassLoader loader) {
			this.processors = processors;
			this.loader = loader;
		}

		@Override
		public void close() throws IOException {
			if (loader instanceof Closeable) {
				((Closeable) loader).close();
			}
		}

	}

	/** the processors that need {@link RecordingFiler}, or null to leave the task alone. */
	static Setup processors(List<String> options, JavaFileManager manager) {
		List<String> names = null;
		for (int i = 0; i < options.size(); i++) {
			String option = options.get(i);
			// Processing is disabled, or processors come from modules rather than a loader this
			// code can build. startsWith also matches the "--processor-module-path=..." form.
			if (option.equals("-proc:none") || option.startsWith("--processor-module-path")) {
				return null;
			}
			// A later -processor replaces an earlier one, and a trailing -processor with no value
			// is ignored. "a.B, ,c.D" yields [a.B, c.D]; an all-blank list yields no processors
			// and skips service discovery.
			if (option.equals("-processor") && (i + 1) < options.size()) {
				names = new ArrayList<String>();
				for (String name : options.get(i + 1).split(",")) {
					if (!name.trim().isEmpty()) {
						names.add(name.trim());
					}
				}
			}
		}
		ClassLoader loader = null;
		try {
			// The processor path is preferred when present, with the class path used only
			// otherwise.
			loader = manager.hasLocation(StandardLocation.ANNOTATION_PROCESSOR_PATH) ? manager.getClassLoader(StandardLocation.ANNOTATION_PROCESSOR_PATH) : manager.getClassLoader(StandardLocation.CLASS_PATH);
			if (loader == null) {
				return null;
			}
			List<Processor> wrapped = new ArrayList<Processor>();
			if (names != null) {
				for (String name : names) {
					// Class.newInstance needs an accessible no-argument constructor; otherwise the
					// catch below returns null.
					wrapped.add(new Wrapped((Processor) loader.loadClass(name).newInstance()));
				}
			} else {
				Iterator<Processor> found = ServiceLoader.load(Processor.class, loader).iterator();
				while (found.hasNext()) {
					wrapped.add(new Wrapped(found.next()));
				}
			}
			// Setup owns the loader, and the caller must close it only after the processors are
			// done, since their classes may still be loading.
			return new Setup(wrapped, loader);
		} catch (Throwable exception) {
			if (loader instanceof Closeable) {
				try {
					((Closeable) loader).close();
				} catch (IOException ignored) {
				}
			}
			return null;
		}
	}

	/**
	 * the single source file the originating elements belong to, looked up reflectively through the compiler tree API.
	 * null when there are no elements, an element has no source, or the elements span more than one file
	 */
	static FileObject sourceOf(ProcessingEnvironment env, Element[] elements) {
		if (elements == null || elements.length == 0) {
			return null;
		}
		try {
			Class<?> trees = sourceApi(env, "com.sun.source.util.Trees");
			Class<?> treePath = sourceApi(env, "com.sun.source.util.TreePath");
			Class<?> unitTree = sourceApi(env, "com.sun.source.tree.CompilationUnitTree");
			Object instance = trees.getMethod("instance", ProcessingEnvironment.class).invoke(null, env);
			Method getPath = trees.getMethod("getPath", Element.class);
			Method getUnit = treePath.getMethod("getCompilationUnit");
			Method getSourceFile = unitTree.getMethod("getSourceFile");
			Set<URI> uris = new LinkedHashSet<URI>();
			FileObject source = null;
			for (Element element : elements) {
				// A null element, or one with no tree path, such as a class loaded from a binary,
				// makes the whole result null.
				Object path = element == null ? null : getPath.invoke(instance, element);
				if (path == null) {
					return null;
				}
				Object unit = getUnit.invoke(path);
				FileObject file = unit == null ? null : (FileObject) getSourceFile.invoke(unit);
				if (file == null) {
					return null;
				}
				uris.add(file.toUri());
				source = file;
			}
			// Files are compared by URI rather than by instance. Two elements from A.java give one
			// URI and return A.java; one from A.java and one from B.java give two URIs and return
			// null.
			return (uris.size() == 1) ? source : null;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/** the JDK source API by name: javac's own loader first, then the system loader. */
	private static Class<?> sourceApi(ProcessingEnvironment env, String name) throws ClassNotFoundException {
		ClassLoader javac = env.getClass().getClassLoader();
		try {
			// A null loader means the bootstrap loader, so the system loader is used instead.
			// Classes are not initialised here.
			return Class.forName(name, false, (javac != null) ? javac : ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException missing) {
			return Class.forName(name, false, ClassLoader.getSystemClassLoader());
		}
	}

	/**
	 * the processor in front of the loaded one: {@code init} hands it a {@link Environment} over a {@link RecordingFiler}, everything else delegates verbatim
	 */
	static final class Wrapped implements Processor {

		private final Processor delegate;

		Wrapped(Processor delegate) {
			this.delegate = delegate;
		}

		@Override
		public Set<String> getSupportedOptions() {
			return delegate.getSupportedOptions();
		}

		@Override
		public Set<String> getSupportedAnnotationTypes() {
			return delegate.getSupportedAnnotationTypes();
		}

		@Override
		public SourceVersion getSupportedSourceVersion() {
			return delegate.getSupportedSourceVersion();
		}

		@Override
		public void init(ProcessingEnvironment env) {
			delegate.init(new Environment(env));
		}

		@Override
		public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment round) {
			return delegate.process(annotations, round);
		}

		@Override
		public Iterable<? extends Completion> getCompletions(Element element, AnnotationMirror annotation, ExecutableElement member, String userText) {
			return delegate.getCompletions(element, annotation, member, userText);
		}

		@Override
		public String toString() {
			return delegate.toString();
		}

	}

	/** the environment the wrapped processor sees: {@link #getFiler} over a {@link RecordingFiler}, every other method delegated verbatim. */
	static final class Environment implements ProcessingEnvironment {

		private final ProcessingEnvironment delegate;

		private final Filer filer;

		Environment(ProcessingEnvironment delegate) {
			this.delegate = delegate;
			// The underlying filer is captured once, and all creations go through it.
			this.filer = new RecordingFiler(delegate);
		}

		@Override
		public Map<String, String> getOptions() {
			return delegate.getOptions();
		}

		@Override
		public Messager getMessager() {
			return delegate.getMessager();
		}

		@Override
		public Filer getFiler() {
			return filer;
		}

		@Override
		public Elements getElementUtils() {
			return delegate.getElementUtils();
		}

		@Override
		public Types getTypeUtils() {
			return delegate.getTypeUtils();
		}

		@Override
		public SourceVersion getSourceVersion() {
			return delegate.getSourceVersion();
		}

		@Override
		public Locale getLocale() {
			return delegate.getLocale();
		}

		/**
		 * Reflection keeps this compiling against a ProcessingEnvironment without this method; if
		 * it is absent or fails, the answer is false.
		 */
		public boolean isPreviewEnabled() {
			try {
				return (Boolean) ProcessingEnvironment.class.getMethod("isPreviewEnabled").invoke(delegate);
			} catch (ReflectiveOperationException | RuntimeException absent) {
				return false;
			}
		}

	}

	/**
	 * the filer that records, around each creation call, the Java source the originating elements came from, so every
	 * file an annotation processor creates is attributed to that source
	 */
	static final class RecordingFiler implements Filer {

		private final ProcessingEnvironment env;

		private final Filer delegate;

		RecordingFiler(ProcessingEnvironment env) {
			this.env = env;
			this.delegate = env.getFiler();
		}

		@Override
		public JavaFileObject createSourceFile(CharSequence name, Element... originatingElements) throws IOException {
			// The Creating is set even when sourceOf returns null, so readers can tell an
			// unattributed creation from no creation at all.
			CURRENT.set(new Creating(sourceOf(env, originatingElements)));
			try {
				return delegate.createSourceFile(name, originatingElements);
			} finally {
				// Removing in finally keeps a failed or throwing create from leaving its source on
				// the thread for the next call.
				CURRENT.remove();
			}
		}

		@Override
		public JavaFileObject createClassFile(CharSequence name, Element... originatingElements) throws IOException {
			CURRENT.set(new Creating(sourceOf(env, originatingElements)));
			try {
				return delegate.createClassFile(name, originatingElements);
			} finally {
				CURRENT.remove();
			}
		}

		@Override
		public FileObject createResource(JavaFileManager.Location location, CharSequence pkg, CharSequence relativeName, Element... originatingElements) throws IOException {
			CURRENT.set(new Creating(sourceOf(env, originatingElements)));
			try {
				return delegate.createResource(location, pkg, relativeName, originatingElements);
			} finally {
				CURRENT.remove();
			}
		}

		/**
		 * Reading creates no file, so nothing is recorded.
		 */
		@Override
		public FileObject getResource(JavaFileManager.Location location, CharSequence pkg, CharSequence relativeName) throws IOException {
			return delegate.getResource(location, pkg, relativeName);
		}

	}

}
