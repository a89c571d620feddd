/*
 * Builds a MicroEmulator J2SE device around a display component with no window, then installs it
 * as the current device so that tests can create lcdui Images and draw into them. The class-locked
 * ready flag makes setUp run once, so several test classes can each call it before they use
 * images.
 */
import java.io.InputStream;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sets MicroEmulator's J2SE device up once, without a window, so that tests can draw Images. */
final class Phone {
    /**
     * Set only after setDevice returns, so if any step throws it stays false and the next call
     * tries again.
     */
    private static boolean ready;

    static synchronized void setUp() {
        if (ready) {
            return;
        }
        // Each getter returns the one instance created with the context; the device display is
        // given this context when it is built.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Resources are looked up through Phone's class, the same classpath that GameCanvas
            // reads its resources from.
            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        J2SEDevice device = new J2SEDevice();
        // The device is initialised with the context before it is installed, so it is never
        // current before it is set up.
        device.init(context);
        DeviceFactory.setDevice(device);
        ready = true;
    }
}
