package stub;

import java.nio.file.Paths;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Surefire listener (pom.xml): starts StubServer once per test JVM, outside Robolectric's sandbox class loaders,
 *  from -Dstub.www, -Dstub.put, -Dstub.keystore, -Dstub.storepass, -Dstub.port. */
public class StartStubServer extends RunListener {
    @Override public void testRunStarted(Description d) throws Exception {
        StubServer.start(Paths.get(System.getProperty("stub.www")), Paths.get(System.getProperty("stub.put")),
                Integer.getInteger("stub.port", 443),
                Paths.get(System.getProperty("stub.keystore")), System.getProperty("stub.storepass", "changeit").toCharArray());
    }
}
