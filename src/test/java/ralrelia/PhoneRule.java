package ralrelia;

import org.junit.rules.ExternalResource;

import stubs.BackOfficeServer;

/** Each test gets a prepared phone and a fresh stand-in back office on this machine. */
public class PhoneRule extends ExternalResource {

    public BackOfficeServer server;

    @Override
    protected void before() throws Exception {
        server = new BackOfficeServer("127.0.0.1", 80);
        server.start();
        Phone.prepare();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
