package ai.evravia.javac;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.StandardLocation;

/**
 * the test processor: per class marked {@link Make}, a source {@code <Name>Made} from that class, and once a resource
 * {@code all.txt} from all of them.
 */
@SupportedAnnotationTypes("ai.evravia.javac.Maker.Make")
public final class Maker extends AbstractProcessor {

	/** marks a class to make a source for. */
	public @interface Make {
	}

	@Override
	public SourceVersion getSupportedSourceVersion() {
		return SourceVersion.latestSupported();
	}

	@Override
	public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment round) {
		Set<? extends Element> marked = round.getElementsAnnotatedWith(Make.class);
		try {
			for (Element element : marked) {
				String pkg = processingEnv.getElementUtils().getPackageOf(element).getQualifiedName().toString();
				String name = element.getSimpleName() + "Made";
				Writer writer = processingEnv.getFiler().createSourceFile(pkg + "." + name, element).openWriter();
				writer.write("package " + pkg + "; class " + name + " {}\n");
				writer.close();
			}
			if (!marked.isEmpty()) {
				processingEnv.getFiler().createResource(StandardLocation.CLASS_OUTPUT, "", "all.txt", marked.toArray(new Element[0])).openWriter().close();
			}
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
		return true;
	}

}
