/*
 * Starts the in-memory server once, when the class first loads, and builds the shared DORM over
 * it. The nested classes cover numeric and name identity, a renamed indexed column, every field
 * type that the mapper round-trips, an @OnSave hook, and a field type that the mapper rejects.
 */
package io.github.quaralin.dorm.internal;

import com.google.cloud.NoCredentials;
import com.google.cloud.datastore.Blob;
import com.google.cloud.datastore.DatastoreOptions;
import datastore.DatastoreServer;
import io.github.quaralin.dorm.annotation.Column;
import io.github.quaralin.dorm.annotation.Entity;
import io.github.quaralin.dorm.annotation.Id;
import io.github.quaralin.dorm.annotation.Index;
import io.github.quaralin.dorm.annotation.Name;
import io.github.quaralin.dorm.annotation.OnSave;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;

/**
 * One DORM for the whole test run, over the stand-in server: every entity class is registered
 * before it is created, since the registry freezes then.
 */
final class Fixture {
    static final DORM dorm;

    static {
        try {
            // Port 0 lets the system choose a free port, which getPort reports back.
            final DatastoreServer server = new DatastoreServer(0);
            dorm = DORM.create(DatastoreOptions.newBuilder().setProjectId("test").setHost("localhost:" + server.getPort())
                    .setCredentials(NoCredentials.getInstance()).build().getService(), Item.class, Tag.class, Unsupported.class);
        } catch (IOException e) {
            // A failed start aborts class loading, so every test that uses Fixture.dorm fails
            // along with it.
            throw new UncheckedIOException(e);
        }
    }

    private Fixture() {
    }

    @Entity
    public static class Item {
        @Id
        public Long id;
        @Index
        @Column("label")
        public String title;
        public String note;
        @Index
        public int rank;
        public Integer count;
        public long big;
        public Long bigBox;
        public double ratio;
        public Double ratioBox;
        public boolean flag;
        public Boolean flagBox;
        public Date when;
        public Blob blob;
        public byte[] bytes;

        @OnSave
        public void beforeSave() {
            // DORM's save runs this before the write, so a saved note always derives from title
            // and never keeps the value the caller set.
            note = "saved " + title;
        }
    }

    @Entity("TagKind")
    public static class Tag {
        @Name
        public String name;
        @Index
        public String color;
    }

    @Entity
    public static class Unsupported {
        @Id
        public Long id;
        /**
         * float is not mapped, and EntityMapperTest relies on that.
         */
        public float value;
    }
}
