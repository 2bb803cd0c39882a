package ralrelia;

import org.junit.rules.ExternalResource;

import java.net.InetAddress;

import stubs.BackOfficeServer;

/** Each test gets a prepared phone and a fresh stand-in back office on this machine. */
public class PhoneRule extends ExternalResource {

    public BackOfficeServer server;

    @Override
    protected void before() throws Exception {
        // Where stubs/hosts points the back office's name.
        server = new BackOfficeServer(InetAddress.getByName("api.service.example").getHostAddress(), 80);
        server.start();
        Phone.world.clear();
        Phone.screens.clear();
        Phone.prepare();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
