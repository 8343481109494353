/*
 * Starts DietaServlet in an embedded Jetty once per class, then posts Java-serialized Exchange
 * requests and reads serialized replies back. post sends one object and leaves the connection
 * open, so a test can either read a reply through solve or check the HTTP status. request builds a
 * fresh one-day problem with four products each time. Each test changes one input to steer the
 * servlet to success, to no feasible mix, to a rejected objective or to a refused class. Two tests
 * also read files that the servlet's run is expected to leave on disk.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lt.ktu.diet.Exchange;
import lt.ktu.diet.Product;
import lt.ktu.diet.common.Constants;

/** Posts serialized requests to DietaServlet, mapped by web.xml in an embedded Jetty. */
public class DietaServletTest {
	private static final File LP_FILE = new File("E:\\Inbox\\write_LP_new.txt");
	private static final File ERROR_FILE = new File("E:\\Inbox\\testing.txt");
	private static Server server;
	private static URL url;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, and start reads the bound port back from the
		// first connector.
		server = new Server(0);
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		url = new URL("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/DietaServlet");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Closing the object stream ends the request body. The response is read later, when the caller
	 * asks for the input stream or the status.
	 */
	private static HttpURLConnection post(Object request) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		try (ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream())) {
			out.writeObject(request);
		}
		return connection;
	}

	/**
	 * getInputStream throws IOException on an error status, so a refused request fails the test
	 * here instead of returning a reply.
	 */
	private static Exchange solve(Exchange request) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(post(request).getInputStream())) {
			return (Exchange) in.readObject();
		}
	}

	/** Values per portion for a dish, per kilogram otherwise. */
	private static Product product(String name, int dish, double price, double calories, double proteins,
			double fats, double carbohydrates, double vitC, double liquid) {
		return new Product(name, dish, price, 5, calories, proteins, fats, carbohydrates,
				0, 0, 0, 0, 0, 0, vitC, 0, 0, 0, 0, 0, 0, 0, liquid);
	}

	/** One day's norms for a lunch dish, milk, bread and apples. */
	private static Exchange request() {
		// Slot 0 is null because Exchange indexes products from 1, so activProdCnt becomes 4 and
		// data gets 5 entries.
		Product[] products = {null,
				product("Cepelinai", 1, 2.5, 600, 25, 30, 60, 10, 200),
				product("Pienas", 0, 1.0, 640, 32, 36, 47, 10, 900),
				product("Duona", 0, 2.0, 2500, 80, 30, 480, 0, 350),
				product("Obuoliai", 0, 1.5, 520, 3, 2, 140, 50, 850)};
		Exchange ex = new Exchange();
		ex.activProdCnt = products.length - 1;
		ex.prodActiv = products;
		ex.data = new double[products.length];
		ex.tmpDienos = 1;
		ex.weight2 = 1;
		ex.Paklaida = 0.1;
		ex.BeautyFactor = 0.001;
		ex.fMaistoIvairumas = 5;
		ex.Cal = 2000;
		ex.Pro = 70;
		ex.Fat = 70;
		ex.Car = 280;
		ex.VitC = 60;
		ex.Liquid = 2000;
		return ex;
	}

	@Test
	public void solvesAPlanThatCanBeMet() throws Exception {
		LP_FILE.delete();
		Exchange request = request();
		Exchange reply = solve(request);

		assertEquals(0, reply.rez);
		boolean dish = false, byWeight = false;
		for (String line : reply.rezai) {
			dish |= line.matches("Cepelinai,[1-3] vnt");
			byWeight |= line.matches("(Pienas|Duona|Obuoliai),[0-9.E-]+ 100g");
		}
		assertTrue(String.join("; ", reply.rezai), dish && byWeight);
		// With Cal 2000 and Paklaida 0.1, the lower bound is 1800 times 0.9, which is 1620, and
		// the upper bound is 2200 times 1.1, which is 2420. The 1e-6 margin absorbs rounding.
		double lower = (request.Cal - request.Cal * request.Paklaida) * Constants.lowerTolCalories;
		double upper = (request.Cal + request.Cal * request.Paklaida) * Constants.upperTolCalories;
		assertTrue(reply.sumcal >= lower - 1e-6 && reply.sumcal <= upper + 1e-6);
		assertTrue(new String(Files.readAllBytes(LP_FILE.toPath())).contains("min:"));
	}

	@Test
	public void solvesEvenWhenTheModelCannotBeWritten() throws Exception {
		LP_FILE.delete();
		assertTrue(LP_FILE.mkdir()); // a directory where the model's file should go
		try {
			Exchange reply = solve(request());

			// The reply must still report success, so a failed write of the model file must not
			// stop the solving.
			assertEquals(0, reply.rez);
			assertTrue(reply.rezai.length > 0);
		} finally {
			LP_FILE.delete();
		}
	}

	@Test
	public void reportsNormsThatNoMixMeets() throws Exception {
		Exchange request = request();
		// Every product built by product has zero phosphorus, so any mix sums to 0 against this
		// norm.
		request.Fosf = 700; // no product holds phosphorus
		Exchange reply = solve(request);

		assertEquals(2, reply.rez);
		assertNull(reply.rezai);
	}

	@Test
	public void solvesNothingWhenAnObjectiveCoefficientFallsBelowTheGuard() throws Exception {
		Exchange request = request();
		request.fMaistoIvairumas = 20000;
		Exchange reply = solve(request);

		assertEquals(1, reply.opt_func_salyga);
		assertNull(reply.rezai);
	}

	@Test
	public void refusesAClassOutsideTheFilter() throws Exception {
		ERROR_FILE.delete();
		// An ArrayList is posted in place of an Exchange. The test expects a 500 status and the
		// refused class named in ERROR_FILE.
		HttpURLConnection connection = post(new ArrayList<String>());

		assertEquals(500, connection.getResponseCode());
		String error = new String(Files.readAllBytes(ERROR_FILE.toPath()));
		assertTrue(error, error.contains("java.io.InvalidClassException: java.util.ArrayList"));
	}
}
