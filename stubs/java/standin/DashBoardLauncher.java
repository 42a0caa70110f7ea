/*
 * Stand-in for DashBoard (the host program, not served anywhere): a short launcher that does DashBoard's
 * part for the plug-in and no more. It opens the New wizard that plugin.xml registers (or, given a saved
 * workspace file, restores it through the element factory of plugin.xml), then reads typed lines:
 *
 *   tree                      the product tree
 *   params [text]             the device's params whose id contains text, with their values
 *   set <oid> <value>         a param change, as DashBoard hands it to the device
 *   cmd <id> [key=value ...]  a command (numbers are passed as Integer)
 *   panel                     the device's panel (external object 2)
 *   remove                    DashBoard's Remove: closes each removable node and takes it off the tree
 *   save <file>               saves the workspace
 *   quit
 */
package standin;

import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamFloat;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamString;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.gear.rice.tree.FrameWrapper;
import com.tallarix.gear.rice.tree.IDeviceWrapper;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.tree.IRemovableTreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.rice.dashboardsuite.tree.TreeParent;
import com.tallarix.rice.dashboardsuite.util.TreeObjectUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.XMLMemento;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DashBoardLauncher {

	private static final TreeParent ROOT = Activator.getDefault().getProductTreeManager().getProductTreeRoot();

	public static void main(String[] args) throws Exception {
		Map<String, Element> plugin = readPluginXml();
		if (args.length > 0) {
			restore(args[0], plugin);
		} else {
			Display display = new Display();
			INewWizard wizard = (INewWizard) newInstance(plugin.get("org.eclipse.ui.newWizards"), "wizard");
			// The workbench passed to init is null here, unlike Eclipse, whose New wizard hands
			// init the running IWorkbench; a wizard that reads it gets null.
			wizard.init(null, StructuredSelection.EMPTY);
			int result = new WizardDialog(new Shell(display), wizard).open();
			display.dispose();
			if (result != Window.OK) {
				System.exit(0);
			}
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		System.out.print("> ");
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); System.out.print("> ")) {
			try {
				run(line.trim().split("\\s+", 3));
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		System.exit(0);
	}

	/** Each extension point of plugin.xml with its first element. */
	private static Map<String, Element> readPluginXml() throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(DashBoardLauncher.class.getResourceAsStream("/plugin.xml")).getDocumentElement();
		Map<String, Element> points = new LinkedHashMap<String, Element>();
		NodeList extensions = root.getElementsByTagName("extension");
		for (int i = 0; i < extensions.getLength(); i++) {
			Element e = (Element) extensions.item(i);
			points.put(e.getAttribute("point"), e);
		}
		return points;
	}

	private static Object newInstance(Element extension, String tag) throws Exception {
		Element e = (Element) extension.getElementsByTagName(tag).item(0);
		return Class.forName(e.getAttribute("class")).getDeclaredConstructor().newInstance();
	}

	private static void restore(String file, Map<String, Element> plugin) throws Exception {
		IElementFactory factory = (IElementFactory) newInstance(plugin.get("org.eclipse.ui.elementFactories"), "factory");
		try (FileReader r = new FileReader(file)) {
			for (IMemento element : XMLMemento.createReadRoot(r).getChildren("element")) {
				TreeObject t = (TreeObject) factory.createElement(element);
				ROOT.addChild(t);
				t.restoreServerState(element);
			}
		}
	}

	private static void run(String[] words) throws Exception {
		Device device = words[0].matches("params|set|cmd|panel") ? device() : null;
		switch (words[0]) {
			case "tree":
				for (TreeObject t : ROOT.getChildren()) {
					System.out.println(t.getDisplayName() + " [" + t.getClass().getSimpleName() + "]");
					for (TreeObject c : t instanceof TreeParent ? ((TreeParent) t).getChildren() : new TreeObject[0]) {
						System.out.println("  " + c.getDisplayName() + " [" + c.getClass().getSimpleName() + "]"
								+ (c instanceof IDeviceWrapper ? status(((IDeviceWrapper) c).getDevice()) : ""));
					}
				}
				break;
			case "params":
				for (Param<?> p : device.getParams()) {
					if (words.length < 2 || p.getOid().toString().contains(words[1])) {
						Object[] v = p.getValue();
						System.out.println(p.getOid() + " = " + (v instanceof Map[] ? v.length + " entries" : Arrays.toString(v)));
					}
				}
				break;
			case "set":
				Param<?> p = device.locateParam(words[1]);
				String v = words.length > 2 ? words[2] : "";
				device.requestParamChange(p, p instanceof ParamInt ? new Integer[] { Integer.valueOf(v) }
						: p instanceof ParamFloat ? new Float[] { Float.valueOf(v) } : new String[] { v });
				break;
			case "cmd":
				Map<String, Object> arguments = new LinkedHashMap<String, Object>();
				for (String arg : words.length > 2 ? words[2].split("\\s+") : new String[0]) {
					String[] kv = arg.split("=", 2);
					arguments.put(kv[0], kv[1].matches("-?\\d+") ? (Object) Integer.valueOf(kv[1]) : kv[1]);
				}
				device.executeCommand(new Command(OIDUtils.getFrom(words[1]), arguments));
				break;
			case "panel":
				System.out.println(new String(device.getExternalObject(2).getData(), "UTF-8"));
				break;
			case "remove":
				remove();
				break;
			case "save":
				save(words[1]);
				break;
			default:
				System.out.println("tree | params [text] | set <oid> <value> | cmd <id> [key=value ...] | panel | remove | save <file> | quit");
		}
	}

	/** Closes each removable node of the product tree and takes it off the tree. */
	public static void remove() {
		for (TreeObject t : TreeObjectUtils.getRemoveableTreeObjects(ROOT)) {
			((IRemovableTreeObject) t).close();
			ROOT.removeChild(t);
			System.out.println("removed " + t.getDisplayName());
		}
	}

	private static String status(Device d) {
		return (d.isOnline() ? " online" : " offline") + ", status " + d.getStatus() + " " + d.getAlarmMessage();
	}

	private static Device device() {
		for (TreeObject t : ROOT.getChildren()) {
			if (t instanceof FrameWrapper) {
				for (Device d : ((FrameWrapper) t).getFrame().getDevices()) {
					return d;
				}
			}
		}
		throw new IllegalStateException("no device in the product tree");
	}

	/** The tree's saveState, with the devices' declared int, string and float params. */
	private static void save(String file) throws Exception {
		XMLMemento root = XMLMemento.createWriteRoot("workspace");
		for (TreeObject t : ROOT.getChildren()) {
			if (t instanceof IPersistableElement && t instanceof FrameWrapper) {
				IMemento element = root.createChild("element");
				element.putString("factoryId", ((IPersistableElement) t).getFactoryId());
				((IPersistableElement) t).saveState(element);
				for (Device d : ((FrameWrapper) t).getFrame().getDevices()) {
					for (Param<?> p : d.getParams()) {
						Object[] v = p.getValue();
						if (p.isPersistent() && v.length == 1) {
							IMemento m = element.createChild("param");
							m.putString("oid", p.getOid().toString());
							if (p instanceof ParamInt) {
								m.putString("type", "INTEGER");
								m.putInteger("value", (Integer) v[0]);
							} else if (p instanceof ParamFloat) {
								m.putString("type", "FLOAT");
								m.putFloat("value", (Float) v[0]);
							} else if (p instanceof ParamString) {
								m.putString("type", "STRING");
								m.putString("value", (String) v[0]);
							}
						}
					}
				}
			}
		}
		try (FileWriter w = new FileWriter(file)) {
			root.save(w);
		}
		System.out.println("saved " + file);
	}
}
