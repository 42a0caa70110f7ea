package com.tallarix.xpression.rice;

import static org.junit.jupiter.api.Assertions.fail;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParameterEncodingException;
import com.tallarix.gear.param.cmd.Command;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.xpression.rice.device.XPressionDevice;
import com.tallarix.xpression.rice.tree.XPressionFrameFactory;
import com.tallarix.xpression.rice.tree.XPressionTreeObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.XPressionServer;

/**
 * Connects devices to the XPression stand-in as the wizard does, and waits for their params.
 * A test class that extends it gets a stand-in on the sample project and a device connected to it.
 */
public class XPressionTestSupport {

	/**
	 * A relative path, so it resolves against the working directory; RunningXPressionTest makes it
	 * absolute from that same directory.
	 */
	public static final String SAMPLE_PROJECT = "stubs/sample-project.xml";

	protected XPressionServer server;
	protected XPressionDevice device;

	@BeforeEach
	void connectToTheStandIn() throws Exception {
		// The server must exist first, because connect reads its port.
		server = startServer();
		device = connect(server);
	}

	@AfterEach
	void stopTheStandIn() throws Exception {
		server.stop();
	}

	public static XPressionServer startServer() throws Exception {
		// Port 0 here; callers always read the actual port back with getPort, so no test relies on
		// a fixed number.
		return new XPressionServer(0, SAMPLE_PROJECT);
	}

	/** The device the wizard's Finish makes for this server, once its first sync has arrived. */
	public static XPressionDevice connect(XPressionServer server) {
		ConnectionSettings settings = new ConnectionSettings("MANUAL");
		settings.setPersistentSetting("node-name", "XPression");
		settings.setPersistentSetting("slot", "1");
		settings.setPersistentSetting("address", "127.0.0.1");
		settings.setPersistentSetting("port", String.valueOf(server.getPort()));
		// The device is made as a side effect of this call, then found by deviceFor rather than
		// taken from its result.
		XPressionFrameFactory.getDefault().getTreeObject(settings);
		XPressionDevice device = deviceFor(server);
		// Returns only once a take 3 published field has a value, so callers can read first-sync
		// params without waiting.
		waitFor("the first sync", () -> value(device, "xprn.publishedfields.take3.DL_Key.Headline") != null);
		return device;
	}

	public static XPressionDevice deviceFor(XPressionServer server) {
		for (Device d : XPressionTreeObject.getDefault().getXPressionFrame().getDevices()) {
			if (d.getPrimaryIdentifier().equals("127.0.0.1:" + server.getPort() + ":XPression")) {
				return (XPressionDevice) d;
			}
		}
		// Null when no device matches; callers that use the result then fail on it.
		return null;
	}

	/** The first value of a param, or null when the device has no such param. */
	public static Object value(Device device, String oid) {
		Param<?> p = device.locateParam(oid);
		// Only element 0 is read; a list param such as xprn.scenelist must be read through
		// getValue.
		return p == null ? null : p.getValue()[0];
	}

	/** Changes a param as DashBoard does: the new value in an array of the param's type. */
	public static void set(Device device, String oid, Object[] value) throws ParameterEncodingException {
		// An unknown oid passes a null param to requestParamChange.
		device.requestParamChange(device.locateParam(oid), value);
	}

	/** Runs a command with key, value pairs as its arguments. */
	public static void command(Device device, String id, Object... keysAndValues) {
		Map<String, Object> args = new LinkedHashMap<String, Object>();
		// Needs an even count with String keys: an odd count throws
		// ArrayIndexOutOfBoundsException, a non-String key ClassCastException. The LinkedHashMap
		// keeps the given order.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			args.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		device.executeCommand(new Command(OIDUtils.getFrom(id), args));
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		// A 15 s deadline polled every 50 ms, so about 300 checks at most.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				fail(e);
			}
		}
	}

	/** Waits until the param has the expected value. */
	public static void waitForValue(Device device, String oid, Object expected) {
		// expected must be non-null and of the param's exact type: Integer 1 never equals a Long
		// 1.
		waitFor(oid + " = " + expected, () -> expected.equals(value(device, oid)));
	}
}
