/*
 * Sets take 1's published fields one kind at a time through the connected device, waits for each
 * new value to come back in the param tree, and then checks the XML that the server holds for item
 * 1. It covers text, visibility, position, texture, material and DataLinq fields, and a last text
 * change must make the device fetch the item's thumbnail again.
 */
package com.tallarix.xpression.rice.device;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.xpression.rice.XPressionTestSupport;

import org.junit.jupiter.api.Test;

class PublishedFieldsTest extends XPressionTestSupport {

	private static final String TAKE1 = "xprn.publishedfields.take1.";

	/** Sets a field as DashBoard does, then waits for XPression's answer to show the new value. */
	private void change(String field, Object[] value, Object shown, String stored, String read) throws Exception {
		set(device, TAKE1 + field, value);
		// The set is asynchronous, so the server's XML is read only after the device shows the new
		// value.
		waitForValue(device, TAKE1 + field, shown);
		// The read argument picks which of item 1's XML the server answers: publishedobjects for
		// object fields and datalinqkeys for the DL_Key field.
		assertTrue(server.answer("/rpc/sequencer/itembyid/1/" + read).contains(stored), stored);
	}

	@Test
	void eachKindOfFieldReachesXPressionAndTheThumbnailIsFetchedAgain() throws Exception {
		change("NameText.text", new String[] { "John Roe" }, "John Roe", "<text>John Roe</text>", "publishedobjects");
		// Characters that XML reserves must reach the server escaped: & becomes &amp;, and < and >
		// become &lt; and &gt;.
		change("NameText.text", new String[] { "Tom & Jerry <Live>" }, "Tom & Jerry <Live>",
				"<text>Tom &amp; Jerry &lt;Live&gt;</text>", "publishedobjects");
		change("NameText.visibility", new String[] { "0" }, "0", "<item type=\"Visibility\"><value>0</value>",
				"publishedobjects");
		// The expected element still carries x and z, so a change to one axis is written as a
		// whole position.
		change("NameText.position_y", new Float[] { 12.5f }, 12.5f, "<position x=\"-600.0\" y=\"12.5\" z=\"0.0\"/>",
				"publishedobjects");
		change("Bar.texturepos_x", new Float[] { 0.25f }, 0.25f, "<texturepos x=\"0.25\" y=\"0.0\"/>", "publishedobjects");
		// A material name, a hex colour and a file name each give a different stored form, and the
		// name is expected as an id.
		change("Bar.material_0", new String[] { "Blue Metal" }, "Blue Metal", "<matid>2</matid>", "publishedobjects");
		change("Bar.material_0", new String[] { "#00ff00" }, "#00ff00", "<mtype>3</mtype><value>#00ff00</value>",
				"publishedobjects");
		change("Bar.material_0", new String[] { "logo.png" }, "logo.png", "<mtype>0</mtype><value>logo.png</value>",
				"publishedobjects");
		change("DL_Key.Headline", new String[] { "Storm warning" }, "Storm warning",
				"<name>Headline</name><value>Storm warning</value>", "datalinqkeys");

		// Counting the fetches before the change means the wait needs a fetch made after it, not
		// any earlier one.
		long before = server.getReceived().stream().filter("/rpc/sequencer/itembyid/1/thumbnail"::equals).count();
		change("NameText.text", new String[] { "Ann Poe" }, "Ann Poe", "<text>Ann Poe</text>", "publishedobjects");
		waitFor("the thumbnail to be fetched again", () -> server.getReceived().stream()
				.filter("/rpc/sequencer/itembyid/1/thumbnail"::equals).count() > before);
	}
}
