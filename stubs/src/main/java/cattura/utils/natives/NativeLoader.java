/*
 * Stand-in for the maker's native library loader (no registry serves the cattura.* libraries).
 */
package cattura.utils.natives;

import cattura.utils.data_structures.Either;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads native libraries that the build packed beside a class.
 */
public final class NativeLoader {

    /**
     * Copies lib&lt;name&gt; from beside the class, in a folder or a jar, to a temporary file and loads it.
     * @param name The library's name.
     * @param owner The class that the library lies beside.
     * @return The loaded file, or the error that kept it from loading.
     */
    public static Either<File> load(String name, Class<?> owner) {
        String fileName = System.mapLibraryName(name);
        try (InputStream in = owner.getResourceAsStream(fileName)) {
            if (in == null)
                throw new FileNotFoundException(fileName + " is not beside " + owner.getName());
            File file = File.createTempFile(name, fileName);
            file.deleteOnExit();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.load(file.getAbsolutePath());
            return Either.value(file);
        } catch (Exception | UnsatisfiedLinkError e) {
            return Either.error(e);
        }
    }
}
