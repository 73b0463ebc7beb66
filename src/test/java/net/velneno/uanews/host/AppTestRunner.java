package net.velneno.uanews.host;

import net.velneno.uanews.stubs.backend.NewsBackend;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * Robolectric keeps one class loader for all tests, so the app's static state would outlive a test.
 * A real start is a fresh process: before each test's application is created, this puts the app's
 * static state back as it was when its classes were first loaded. The news backend stand-in runs
 * once per test JVM, and the app is pointed at it before any app class loads.
 */
public class AppTestRunner extends RobolectricTestRunner {

    private static Process backend;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        startBackend();
    }

    /**
     * Runs the stand-in in a JVM of its own (Robolectric's security provider would take over its TLS
     * here) and sets the -D options it prints, which point the app at it and trust its certificate.
     */
    private static synchronized void startBackend() throws InitializationError {
        if (backend != null) return;
        try {
            String classes = new File(NewsBackend.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes,
                    NewsBackend.class.getName(), "0", "target/news-backend").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
            BufferedReader output = new BufferedReader(new InputStreamReader(backend.getInputStream()));
            for (String line; (line = output.readLine()) != null; ) {
                if (line.startsWith("App JVM options: ")) {
                    for (String option : line.substring("App JVM options: -D".length()).split(" -D")) {
                        String[] nameAndValue = option.split("=", 2);
                        System.setProperty(nameAndValue[0], nameAndValue[1]);
                    }
                    return;
                }
            }
            throw new InitializationError("the news backend stand-in did not start");
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        sandbox.bootstrappedClass(FreshProcess.class).getMethod("reset").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
