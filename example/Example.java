/*
 * Saves three notes and one setting through DORM, then reads the setting back by its name. It then
 * queries the notes whose author is "ann", deletes each one it finds, and checks that none are
 * left. Last, it deletes the setting and loads it again, which should give null.
 */
import com.google.cloud.datastore.DatastoreOptions;
import com.google.cloud.datastore.StructuredQuery.PropertyFilter;
import io.github.quaralin.dorm.annotation.Entity;
import io.github.quaralin.dorm.annotation.Id;
import io.github.quaralin.dorm.annotation.Index;
import io.github.quaralin.dorm.annotation.Name;
import io.github.quaralin.dorm.internal.DORM;

/**
 * The short example: saves, loads, queries and deletes a few entities. Its Datastore comes from
 * DATASTORE_EMULATOR_HOST and DATASTORE_PROJECT_ID, which the README points at the stand-in.
 */
public class Example {
    @Entity
    public static class Note {
        @Id
        public Long id;
        @Index
        public String author;
        public String text;
    }

    @Entity("Setting")
    public static class Setting {
        @Name
        public String key;
        public String value;
    }

    public static void main(final String[] args) {
        // Both classes are registered when the DORM is created; RegistrationTest expects any later
        // registration to be refused.
        final DORM dorm = DORM.create(DatastoreOptions.getDefaultInstance().getService(), Note.class, Setting.class);

        // "ann" appears twice, so the later query finds two notes and deletes both of them.
        for (final String author : new String[]{"ann", "bob", "ann"}) {
            final Note note = new Note();
            note.author = author;
            note.text = "a note by " + author;
            dorm.save(note);
            // The id is printed after save because saving a note with a null id fills in the id
            // that was allocated for it.
            System.out.println("Saved note " + note.id + " by " + note.author);
        }

        final Setting setting = new Setting();
        setting.key = "theme";
        setting.value = "dark";
        dorm.save(setting);
        System.out.println("Loaded setting theme = " + dorm.load(Setting.class, "theme").value);

        // Filtering on author works only because of its @Index; QueryTest shows that an unindexed
        // column matches no filter.
        for (final Note note : dorm.query(Note.class).setFilters(PropertyFilter.eq("author", "ann")).listAll()) {
            System.out.println("Found note " + note.id + ": " + note.text);
            dorm.delete(note);
        }
        System.out.println("Notes by ann left: " + dorm.query(Note.class).setFilters(PropertyFilter.eq("author", "ann")).hasResults());
        dorm.delete(setting);
        // load gives null for a key that has no entity, so this prints null and does not throw.
        System.out.println("Setting theme after delete: " + dorm.load(Setting.class, "theme"));
    }
}
