// Stand-in for Minecraft's ResourceManager (not the real class): the server's data, read from data/<ns>/<path> of every mod on the class path.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private static final String MOD_FILE = "META-INF/mods.toml";
    private final ClassLoader loader;

    public ResourceManager(ClassLoader loader) {
        this.loader = loader;
    }

    /** open: the resource data/<ns>/<path>; FileNotFoundException when no mod has it */
    public InputStream m_215595_(ResourceLocation id) throws IOException {
        // Only the first class path entry holding this file is read, with no pack order or data
        // packs, unlike Minecraft's manager, which layers its packs.
        InputStream in = loader.getResourceAsStream("data/" + id.m_135827_() + "/" + id.m_135815_());
        if (in == null) throw new FileNotFoundException(id.toString());
        return in;
    }

    /**
     * The ids (path including the folder) of every file under data/<ns>/<folder>/ whose name ends with the suffix,
     * in every mod (each class path root holding a META-INF/mods.toml).
     */
    public List<ResourceLocation> listResources(String folder, String suffix) throws IOException {
        TreeSet<ResourceLocation> found = new TreeSet<>();
        Enumeration<URL> mods = loader.getResources(MOD_FILE);
        while (mods.hasMoreElements()) {
            URI uri = toUri(mods.nextElement());
            if ("jar".equals(uri.getScheme())) {
                String jar = uri.getRawSchemeSpecificPart();
                try (FileSystem fs = FileSystems.newFileSystem(Path.of(URI.create(jar.substring(0, jar.indexOf("!/")))))) {
                    collect(fs.getPath("/"), folder, suffix, found);
                }
            } else {
                collect(Path.of(uri).getParent().getParent(), folder, suffix, found);
            }
        }
        return new ArrayList<>(found);
    }

    private static void collect(Path root, String folder, String suffix, TreeSet<ResourceLocation> found) throws IOException {
        Path data = root.resolve("data");
        if (!Files.isDirectory(data)) return;
        List<Path> namespaces;
        try (Stream<Path> s = Files.list(data)) { namespaces = s.filter(Files::isDirectory).toList(); }
        for (Path ns : namespaces) {
            Path dir = ns.resolve(folder);
            if (!Files.isDirectory(dir)) continue;
            String namespace = ns.getFileName().toString().replace("/", "");
            try (Stream<Path> files = Files.walk(dir)) {
                files.filter(Files::isRegularFile).forEach(file -> {
                    String path = ns.relativize(file).toString().replace('\\', '/');
                    if (path.endsWith(suffix)) found.add(new ResourceLocation(namespace, path));
                });
            }
        }
    }

    private static URI toUri(URL url) throws IOException {
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            throw new IOException("Bad class path entry " + url, e);
        }
    }
}
