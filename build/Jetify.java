// Build step (run by the pom with Java's single-file launcher): rewrites the old support-library
// references of the AARs named on the command line to AndroidX, in place, with the served jetifier-processor.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) throws Exception {
        Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, false, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        Set<FileMapping> mappings = new HashSet<>();
        for (String path : args) {
            File in = new File(path);
            File original = new File(path + ".support");
            Files.move(in.toPath(), original.toPath(), StandardCopyOption.REPLACE_EXISTING);
            mappings.add(new FileMapping(original, in));
        }
        processor.transform(mappings, false);
        for (String path : args) Files.delete(new File(path + ".support").toPath());
    }
}
