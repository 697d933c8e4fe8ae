package com.ts.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ts.phone.util.ConstantData;
import com.ts.phone.util.SoapUtils;
import com.ts.server.SchoolServer;

/** The app's SoapUtils against the school server stand-in: platform directory, login, unreachable server. */
@RunWith(RobolectricTestRunner.class)
public class ServerSoapTest {
	private static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";
	private SchoolServer server;

	@Before
	public void start() {
		// Port 0 lets the system pick a free port, so the test does not depend on a fixed one.
		server = SchoolServer.start(0);
		// Both the platform directory and the school service point at this server before each
		// test.
		ConstantData.PlatService_URL = server.baseUrl() + "platform/services/PlatService";
		ConstantData.changeServerUrl(server.baseUrl(), "school", "SchoolService");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void platformDirectoryLeadsToTheSchoolAndItsServer() {
		SoapUtils soap = new SoapUtils();
		List<Map<String, Object>> provinces = soap.get("getProvincens");
		assertEquals(SoapUtils.EC_LOAD_SUCCESS, soap.getError());
		assertEquals("43", provinces.get(0).get("p_id"));
		assertEquals("湖南省", provinces.get(0).get("p_name"));

		List<Map<String, Object>> cities = soap.get("getCitys", "43");
		assertEquals(1, cities.size());
		assertEquals("长沙市", cities.get(0).get("c_name"));
		List<Map<String, Object>> counties = soap.get("getCountys", cities.get(0).get("c_id"));
		assertEquals("430102", counties.get(0).get("ct_id"));
		List<Map<String, Object>> schools = soap.get("getSchools", counties.get(0).get("ct_id"));
		assertEquals(SoapUtils.EC_LOAD_SUCCESS, soap.getError());
		assertEquals(1, schools.size());
		Map<String, Object> school = schools.get(0);
		assertEquals("4301020001", school.get("sl_id"));
		assertEquals("8", school.get("sloginlen"));
		assertEquals(server.baseUrl(), school.get("server_url"));
		// With "0" the server returns two schools, more than the one in the county.
		assertEquals(2, soap.get("getSchools", "0").size());

		// The app switches servers from the school entry's fields. Here the URL becomes baseUrl +
		// "school/services/SchoolService".
		ConstantData.changeServerUrl((String) school.get("server_url"), (String) school.get("web_name"),
				(String) school.get("service_name"));
		assertEquals(server.baseUrl() + "school/services/SchoolService", ConstantData.WebService_URL);
	}

	@Test
	public void loginChecksThePassword() {
		SoapUtils soap = new SoapUtils();
		Map<String, Object> user = soap.getMap("login", 4301020001L, "1001", MD5_123456, "4", "8");
		assertEquals(SoapUtils.EC_LOAD_SUCCESS, soap.getError());
		assertEquals("王老师", user.get("userName"));
		assertEquals("1", user.get("userType"));
		assertEquals("1001", user.get("userMyId"));
		assertEquals("101", user.get("campusID"));
		assertEquals("2", user.get("ssid"));
		assertEquals("101", user.get("cl_id"));

		// A phone number logs in as the parent; the reply carries userMyId 2001 and the parent's
		// id in fID.
		Map<String, Object> parent = soap.getMap("login", 4301020001L, "13900000001", MD5_123456, "4", "8");
		assertEquals("2001", parent.get("userMyId"));
		assertEquals("3001", parent.get("fID"));

		Map<String, Object> wrong = soap.getMap("login", 4301020001L, "1001", "0123456789abcdef0123456789abcdef", "4", "8");
		// A wrong password gives no user and EC_LOAD_EMPTY, which is kept apart from
		// EC_LOAD_FAILURE for an unreachable server.
		assertTrue(wrong == null || wrong.isEmpty());
		assertEquals(SoapUtils.EC_LOAD_EMPTY, soap.getError());
	}

	@Test
	public void unreachableServerGivesErrorCodeOne() throws Exception {
		int port;
		// The socket takes a free loopback port and is closed at once, so a connection to that
		// port is refused.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		ConstantData.PlatService_URL = "http://127.0.0.1:" + port + "/platform/services/PlatService";
		SoapUtils soap = new SoapUtils();
		// On failure get returns an empty list, not null.
		assertTrue(soap.get("getProvincens").isEmpty());
		assertEquals(SoapUtils.EC_LOAD_FAILURE, soap.getError());
	}
}
