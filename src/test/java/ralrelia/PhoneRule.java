package ralrelia;

import org.junit.rules.ExternalResource;

import java.net.InetAddress;

import stubs.BackOfficeServer;
import stubs.TlsFront;

/** Each test gets a prepared phone and a fresh stand-in back office, with its TLS front, on this machine. */
public class PhoneRule extends ExternalResource {

    public BackOfficeServer server;
    private TlsFront tls;

    @Override
    protected void before() throws Exception {
        // Where stubs/hosts points the back office's name.
        server = new BackOfficeServer(InetAddress.getByName("api.service.example").getHostAddress(), 80);
        server.start();
        tls = new TlsFront(server, InetAddress.getByName("download.spotvendor.example").getHostAddress(), 443);
        tls.start();
        Phone.world.clear();
        Phone.screens.clear();
        PhoneSpeaker.played.clear();
        Phone.prepare();
    }

    @Override
    protected void after() {
        server.stop();
        tls.stop();
    }
}
