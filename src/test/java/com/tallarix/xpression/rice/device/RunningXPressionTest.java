/*
 * Drives a connected device through loading and closing projects, taking items on and off air,
 * editing the sequencer and clearing outputs. Each request goes out as DashBoard sends it, either
 * as a param change or as a command. Each step waits for the device's params to show the result,
 * and often asks the server for its own XML through answer, so both sides are checked. The device
 * and server come from XPressionTestSupport, fresh for each test.
 */
package com.tallarix.xpression.rice.device;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.xpression.rice.XPressionTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Projects, playout, sequencer editing and outputs, each started as DashBoard starts it. */
class RunningXPressionTest extends XPressionTestSupport {

	@Test
	void loadsAddsAndClosesProjects(@TempDir Path dir) throws Exception {
		// The file name holds a space and an ampersand, so loading it checks that such a path is
		// passed on whole.
		File weather = dir.resolve("news & weather.xml").toFile();
		// This is a one-scene project with scene 5, output 1 named Wall, and group 50, which holds
		// take 7 on that scene.
		Files.writeString(weather.toPath(), "<project name=\"Weather\" path=\"/w.xpf\"><scene uid=\"5\" name=\"Map\" width=\"1280\" height=\"720\"/>"
				+ "<output index=\"1\" name=\"Wall\" description=\"Video wall\"/>"
				+ "<group id=\"50\" name=\"Forecast\"><take id=\"7\" scene=\"5\" name=\"Map Take\"/></group></project>");
		String sample = new File(XPressionTestSupport.SAMPLE_PROJECT).getAbsolutePath();

		set(device, "xprn.functions.loadproject", new String[] { weather.getAbsolutePath() });
		// Loading replaces the open project, so take 1 from the sample project is expected to lose
		// its params.
		waitForValue(device, "xprn.project.0.name", "Weather");
		waitForValue(device, "xprn.sequenceitem.take7.name", "Map Take");
		assertTrue(device.locateParam("xprn.sequenceitem.take1.name") == null, "the old takes are gone");
		// A scene list entry is the name, two spaces and the uid in brackets, so scene Map with
		// uid 5 gives "Map  (5)".
		waitFor("only the Weather scenes", () -> Arrays.toString(device.locateParam("xprn.scenelist").getValue()).equals("[Map  (5)]"));
		command(device, "cmds.take", "takeid", 7);
		waitForValue(device, "xprn.outputs.1.name", "Wall");

		command(device, "cmds.add_project", "projectPath", sample);
		// Adding keeps Weather open, so the sample project is expected as project 1.
		waitForValue(device, "xprn.project.1.name", "Evening News");
		waitForValue(device, "xprn.sequenceitem.take3.name", "Reporter Name");

		set(device, "xprn.functions.closeproject", new Integer[] { 1 });
		// Weather was project 0, yet setting closeproject to 1 is expected to close it and leave
		// Evening News at index 0. The close_project command below instead closes index 0 with
		// projectNum 0.
		waitForValue(device, "xprn.project.0.name", "Evening News");
		waitFor("one project", () -> device.locateParam("xprn.project.1.name") == null);
		assertFalse(server.answer("/rpc/projects").contains("Weather"));

		command(device, "cmds.close_project", "projectNum", 0);
		waitFor("no takes", () -> device.locateParam("xprn.sequenceitem.take3.name") == null);
		assertTrue(server.answer("/rpc/projects").contains("<projects></projects>"));

		command(device, "cmds.load_project", "projectPath", sample);
		waitForValue(device, "xprn.sequenceitem.take3.name", "Reporter Name");
		command(device, "cmds.close_allproject");
		waitFor("no takes", () -> device.locateParam("xprn.sequenceitem.take3.name") == null);
		assertTrue(server.answer("/rpc/projects").contains("<projects></projects>"));
	}

	@Test
	void takesItemsOnAndOffAirAndCuesThem() throws Exception {
		set(device, "itemtotake", new Integer[] { 1 });
		// Setting itemtotake to 1 takes take 1 on air, so its takeonline becomes 1 and state 4 of
		// output 0 holds its id.
		waitForValue(device, "xprn.sequenceitem.take1.takeonline", 1);
		waitForValue(device, "xprn.outputs.0.outputstate.4.takeid", 1);
		assertTrue(server.answer("/rpc/sequencer/").contains("<item id=\"1\" state=\"online\">"));

		set(device, "xprn.sequenceitem.take1.takeonline", new Integer[] { 0 });
		// Setting takeonline back to 0 takes it off air, which shows as an empty state and take id
		// 0 on that layer.
		waitForValue(device, "xprn.sequenceitem.take1.state", "");
		waitForValue(device, "xprn.outputs.0.outputstate.4.takeid", 0);

		command(device, "cmds.take", "takeid", 2);
		waitForValue(device, "xprn.outputs.0.outputstate.3.scenename", "Full Screen");
		waitForValue(device, "xprn.sequenceitem.take2.state", "online");
		command(device, "cmds.takeoffline", "takeid", 2);
		waitForValue(device, "xprn.sequenceitem.take2.takeonline", 0);
		assertTrue(server.answer("/rpc/outputs/state").contains("<output index=\"0\" name=\"Program\" description=\"Main output\"></output>"));

		command(device, "cmds.cue", "takeid", 3);
		waitForValue(device, "xprn.sequenceitem.take3.state", "cued");
		assertTrue(server.answer("/rpc/sequencer/").contains("<item id=\"3\" state=\"cued\">"));
	}

	@Test
	void createsMovesRenamesAndDeletesTakes() throws Exception {
		command(device, "cmds.create_take", "sceneid", 11);
		// The server is expected to give the new take id 201. Its scene 11 is Full Screen, and it
		// joins group Open.
		waitForValue(device, "xprn.lastidcreated", 201);
		waitForValue(device, "xprn.sequenceitem.take201.scenename", "Full Screen");
		waitForValue(device, "xprn.sequenceitem.take201.group", "Open");

		command(device, "cmds.move_take_to_group", "takeid", 201, "groupid", 200);
		waitForValue(device, "xprn.sequenceitem.take201.group", "Close");

		set(device, "xprn.sequenceitem.take201.name", new String[] { "Weather Promo" });
		waitForValue(device, "xprn.sequenceitem.take201.name", "Weather Promo");
		set(device, "xprn.sequenceitem.take201.layer", new Integer[] { 4 });
		// The containment check on the raw XML needs name, scenename, sceneid and layer in this
		// order, so the server is polled until layer 4 shows.
		waitFor("layer 4", () -> server.answer("/rpc/sequencer/").contains("<name>Weather Promo</name><scenename>"
				+ "Full Screen</scenename><sceneid>11</sceneid><layer>4</layer>"));
		set(device, "xprn.sequencerlist.1.name", new String[] { "Anchor" });
		// Entry 1 of the sequencer list holds take id 1 (XPressionDeviceTest checks this), so
		// renaming it renames take 1.
		waitForValue(device, "xprn.sequenceitem.take1.name", "Anchor");
		set(device, "xprn.sequencerlist.1.framebuffer", new Integer[] { 1 });
		waitForValue(device, "xprn.sequenceitem.take1.framebuffer", 1);

		command(device, "cmds.delete_take", "takeid", 201);
		waitFor("the take's params to go", () -> device.locateParam("xprn.sequenceitem.take201.name") == null);
		assertFalse(server.answer("/rpc/sequencer/").contains("<item id=\"201\""));
	}

	@Test
	void clearsLayersOutputsAndAllOutputs() throws Exception {
		command(device, "cmds.take", "takeid", 1);
		command(device, "cmds.take", "takeid", 2);
		command(device, "cmds.take", "takeid", 3);
		// Take 3 is expected on output 1, state 5, and take 2 on output 0, state 3, while take 1
		// goes to output 0, state 4, as in the test above.
		waitForValue(device, "xprn.outputs.1.outputstate.5.takeid", 3);
		waitForValue(device, "xprn.outputs.0.outputstate.3.takeid", 2);

		set(device, "xprn.outputs.0.outputstate.4.clear", new Integer[] { 1 });
		// The clear param of state 4 empties only that layer, so take 2 stays on state 3.
		waitForValue(device, "xprn.outputs.0.outputstate.4.takeid", 0);
		assertTrue(Integer.valueOf(2).equals(value(device, "xprn.outputs.0.outputstate.3.takeid")));

		command(device, "cmds.clearlayer", "output", 1, "layer", 0);
		// clearlayer counts outputs from 1, so output 1 is outputs.0. Layer 0 is state 3, which
		// fits state 0 holding layer -3 in XPressionDeviceTest.
		waitForValue(device, "xprn.outputs.0.outputstate.3.takeid", 0);

		command(device, "cmds.take", "takeid", 1);
		waitForValue(device, "xprn.outputs.0.outputstate.4.takeid", 1);
		command(device, "cmds.clearalllayers", "output", 1);
		waitForValue(device, "xprn.outputs.0.outputstate.4.takeid", 0);
		// Clearing all layers of the output also takes take 1 off air, so its state goes back to
		// empty.
		waitForValue(device, "xprn.sequenceitem.take1.state", "");

		set(device, "xprn.functions.clearoutput", new Integer[] { 1 });
		// Output 0 is already empty here, and clearoutput with 1 is expected to empty outputs.1,
		// where take 3 stayed.
		waitForValue(device, "xprn.outputs.1.outputstate.5.takeid", 0);

		command(device, "cmds.take", "takeid", 1);
		command(device, "cmds.take", "takeid", 3);
		waitForValue(device, "xprn.outputs.1.outputstate.5.takeid", 3);
		command(device, "cmds.clearalloutputs");
		waitForValue(device, "xprn.outputs.1.outputstate.5.takeid", 0);
		waitForValue(device, "xprn.outputs.0.outputstate.4.takeid", 0);
		assertFalse(server.answer("/rpc/outputs").contains("<layer"));
	}
}
