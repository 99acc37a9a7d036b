// Host stand-in: makes plug-ins by class name, as the platform loads them from metadata; a short
// name is looked up in the project's plug-in packages.
package host;

public final class Plugins {
    private static final String[] PACKAGES = {"", "kd.bd.assistant.api.", "kd.bos.form.plugin.", "kd.bos.form.plugin.bdctrl.",
        "kd.bos.form.plugin.bdctrl.validator.", "kd.bos.form.plugin.bdctrl.op.", "kd.bos.designer.assistant."};

    private Plugins() {
    }

    public static Object create(String className) throws ReflectiveOperationException {
        for (String p : PACKAGES) {
            try {
                return Class.forName(p + className).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(className);
    }
}
