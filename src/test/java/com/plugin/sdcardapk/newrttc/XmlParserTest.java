/*
 * Checks XmlParser's SAX, PULL and DOM readers against the abc.xml asset and against one document
 * without a hotspot list. Each call opens its own stream from the asset.
 */
package com.plugin.sdcardapk.newrttc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Joins id, name, type, admin code and city name into one string per entry, so whole lists
	 * compare with assertEquals and order counts.
	 */
	private static List<String> rows(List<HotSpotTrafficInfo> list) {
		List<String> rows = new ArrayList<String>();
		for (HotSpotTrafficInfo info : list) {
			rows.add(info.getHotSpotId() + " " + info.getHotSpotName() + " " + info.getHotSpotType() + " "
					+ info.getAdminCode() + " " + info.getCityName());
		}
		return rows;
	}

	@Test
	public void allThreeParsersReadTheHotspotList() throws Exception {
		List<String> sax = rows(XmlParser.parseXMLbySAX(context.getAssets().open("abc.xml")));
		assertEquals(Arrays.asList("6101001 唐延路 hotroads 610100 西安", "6101002 科技路 hotroads 610100 西安",
				"6101101 小寨 business 610100 西安", "3502001 湖滨南路 hotroads 350200 厦门",
				"3502002 厦禾路 hotroads 350200 厦门", "3502101 中山路 business 350200 厦门"), sax);
		// PULL and DOM must give the same six entries as SAX, in the same order.
		assertEquals(sax, rows(XmlParser.parseXMLbyPULL(context.getAssets().open("abc.xml"))));
		assertEquals(sax, rows(XmlParser.parseXMLbyDOM(context, context.getAssets().open("abc.xml"))));
	}

	@Test
	public void domWithoutHotlistReturnsNull() {
		// The root holds a city but no hotlist, and for this input the DOM reader returns null
		// rather than an empty list.
		byte[] xml = "<?xml version=\"1.0\"?><root><city adcode=\"1\"/></root>".getBytes();
		assertNull(XmlParser.parseXMLbyDOM(context, new ByteArrayInputStream(xml)));
	}
}
