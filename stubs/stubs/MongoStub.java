package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for MongoDB: hands on to mongo-java-server's in-memory backend on 127.0.0.1.
 * Usage: MongoStub PORT
 */
public final class MongoStub {
    private MongoStub() {
    }

    public static MongoServer start(int port) {
        // Data vanishes on exit, unlike MongoDB, which stores it on disk.
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        start(Integer.parseInt(args[0]));
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }
}
