/*
 * Replacement of the program's portal (stubs/portal), which can't be had here. It answers the
 * requests of shared/PORTAL.md on loopback from its own records: patients with their birth dates,
 * passcodes, e-mail addresses and cases, drugs, device tokens and the dates of its pages, loaded
 * from portal-data.json beside it and changed by the requests. It zips the pages under pages/ and
 * serves the documents under docs/. Mail it would send is printed to its log, not sent.
 */
package stubs.portal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PortalServer {

	/** The system property the app reads its portal address from. */
	public static final String SERVER_URL_PROPERTY = "shirecares.server.url";

	private static PortalServer running;

	private final ObjectMapper mapper = new ObjectMapper();
	private final File folder;
	private final HttpServer server;
	private final String baseUrl;
	private ObjectNode records;
	private final List<String> deviceTokens = new ArrayList<String>();
	private final List<String> outbox = new ArrayList<String>();

	public PortalServer(File folder) throws IOException {
		this.folder = folder;
		reset();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/**
	 * The portal of this process, started on first use, with the app's server setting pointed at it.
	 */
	public static synchronized PortalServer get() throws IOException {
		if (running == null) {
			running = new PortalServer(new File(System.getProperty("portal.dir", "stubs/portal")));
			System.setProperty(SERVER_URL_PROPERTY, running.baseUrl);
		}
		return running;
	}

	public String baseUrl() {
		return baseUrl;
	}

	/** Loads the records from the data file again, dropping what the requests changed. */
	public synchronized void reset() throws IOException {
		records = (ObjectNode) mapper.readTree(new File(folder, "portal-data.json"));
		deviceTokens.clear();
		outbox.clear();
	}

	public synchronized List<String> deviceTokens() {
		return new ArrayList<String>(deviceTokens);
	}

	/** The mails the portal would have sent, one text each. */
	public synchronized List<String> outbox() {
		return new ArrayList<String>(outbox);
	}

	public synchronized ObjectNode patient(String userId) {
		for (JsonNode patient : records.get("patients"))
			if (patient.get("user_id").asText().equals(userId))
				return (ObjectNode) patient;
		return null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		try {
			if (path.startsWith("content/") && path.endsWith(".zip")) {
				send(exchange, 200, "application/zip", zipPage(path.substring(8, path.length() - 4)));
			} else if (path.startsWith("docs/") && new File(folder, path).isFile()) {
				send(exchange, 200, "application/pdf", Files.readAllBytes(new File(folder, path).toPath()));
			} else if ("POST".equals(exchange.getRequestMethod()) && path.endsWith(".json")) {
				JsonNode body = mapper.readTree(exchange.getRequestBody());
				ObjectNode answer;
				synchronized (this) {
					answer = answer(path, body, credentials(exchange));
				}
				if (answer == null)
					send(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
				else
					send(exchange, 200, "application/json", mapper.writeValueAsBytes(answer));
			} else {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	/** The patient whose user id and passcode the Basic credentials name, or null. */
	private ObjectNode credentials(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic "))
			return null;
		String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		ObjectNode patient = patient(pair[0]);
		if (patient == null || pair.length < 2 || patient.get("passcode").asText().isEmpty()
				|| !patient.get("passcode").asText().equals(pair[1]))
			return null;
		return patient;
	}

	/** The answer to a request, or null for a request whose credentials don't match. */
	private ObjectNode answer(String path, JsonNode body, ObjectNode signedIn) {
		ObjectNode answer = mapper.createObjectNode();
		switch (path) {
		case "clients/checkClientVersion.json":
			String version = body.path("app_version").asText();
			answer.put("status", compareVersions(version, records.get("min_version").asText()) < 0 ? 0
					: compareVersions(version, records.get("latest_version").asText()) < 0 ? 1 : 2);
			answer.put("date", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			String since = body.path("date").asText("");
			Iterator<Map.Entry<String, JsonNode>> pages = records.get("pages").fields();
			while (pages.hasNext()) {
				Map.Entry<String, JsonNode> page = pages.next();
				String pagePath = page.getValue().asText().compareTo(since) > 0 ? "content/" + page.getKey() + ".zip" : "";
				if (page.getKey().equals("faq_patient"))
					answer.putObject("faq").put("patient", pagePath);
				else
					answer.put(page.getKey(), pagePath);
			}
			registerToken(body);
			return answer;
		case "users/searchUser.json":
			ObjectNode found = null;
			for (JsonNode patient : records.get("patients"))
				if (patient.get("first_name").asText().equalsIgnoreCase(body.path("first_name").asText().trim())
						&& patient.get("last_name").asText().equalsIgnoreCase(body.path("last_name").asText().trim())
						&& patient.get("dob").asText().equals(body.path("dob").asText())
						&& (body.path("case_id").asText("").isEmpty() || hasCase(patient, body.path("case_id").asText())))
					found = (ObjectNode) patient;
			answer.put("user_found", found == null ? 0 : 1);
			if (found != null) {
				answer.put("user_id", found.get("user_id").asText());
				answer.put("has_passcode", found.get("passcode").asText().isEmpty() ? 0 : 1);
			}
			return answer;
		case "users/createUserPasscode.json":
			ObjectNode patient = patient(body.path("user_id").asText());
			if (patient == null || !body.path("passcode").asText().matches("\\d{4}")) {
				answer.put("status", false);
				return answer;
			}
			patient.put("passcode", body.path("passcode").asText());
			patient.put("email", body.path("email").asText());
			registerToken(body);
			answer.put("status", true);
			answer.put("phone_number", patient.get("phone_number").asText());
			addCases(answer, patient);
			return answer;
		case "users/login.json":
			if (signedIn == null)
				return null;
			registerToken(body);
			boolean validCase = false;
			for (JsonNode c : signedIn.get("cases"))
				validCase |= c.get("status").asInt() != 0 && c.get("status").asInt() != 1;
			answer.put("status", validCase);
			addCases(answer, signedIn);
			ObjectNode user = answer.putObject("user_data");
			user.put("name", signedIn.get("first_name").asText() + " " + signedIn.get("last_name").asText());
			user.put("email", signedIn.get("email").asText());
			user.put("phone_number", signedIn.get("phone_number").asText());
			user.put("date_of_birth", signedIn.get("dob").asText());
			return answer;
		case "users/changePasscode.json":
			if (signedIn == null)
				return null;
			boolean valid = body.path("new_passcode").asText().matches("\\d{4}");
			if (valid)
				signedIn.put("passcode", body.path("new_passcode").asText());
			answer.put("status", valid);
			return answer;
		case "users/forgotPasscode.json":
			ObjectNode forgetful = patient(body.path("user_id").asText());
			boolean known = forgetful != null && !forgetful.get("email").asText().isEmpty()
					&& !forgetful.get("passcode").asText().isEmpty();
			if (known)
				mail(forgetful.get("email").asText(), "Your passcode", "Your passcode is " + forgetful.get("passcode").asText() + ".");
			answer.put("status", known);
			return answer;
		case "users/editUser.json":
			if (signedIn == null)
				return null;
			signedIn.put("email", body.path("new_email").asText());
			signedIn.put("phone_number", body.path("phone_number").asText());
			answer.put("status", true);
			return answer;
		case "users/sendEmail.json":
			String document = body.hasNonNull("link") ? body.get("link").asText()
					: "the application form (" + body.path("language").asText("en") + ")";
			mail(body.path("email").asText(), "Your document", "For " + body.path("type").asText() + ": " + document);
			answer.put("status", true);
			return answer;
		case "clients/unsubscribe.json":
			if (signedIn == null)
				return null;
			deviceTokens.remove(body.path("device_token").asText());
			answer.put("status", true);
			return answer;
		default:
			throw new IllegalArgumentException("No such service: " + path);
		}
	}

	private void registerToken(JsonNode body) {
		String token = body.path("device_token").asText("");
		if (!token.isEmpty() && !deviceTokens.contains(token))
			deviceTokens.add(token);
	}

	private void mail(String to, String subject, String text) {
		String mail = "To: " + to + "\nSubject: " + subject + "\n\n" + text;
		outbox.add(mail);
		System.out.println("[portal] mail not sent:\n" + mail);
	}

	private static boolean hasCase(JsonNode patient, String caseId) {
		for (JsonNode c : patient.get("cases"))
			if (c.get("case_id").asText().equalsIgnoreCase(caseId.trim()))
				return true;
		return false;
	}

	/** tracker_data with the patient's cases and drug_data with their drugs. */
	private void addCases(ObjectNode answer, JsonNode patient) {
		ArrayNode trackers = answer.putArray("tracker_data");
		ArrayNode drugs = answer.putArray("drug_data");
		for (JsonNode c : patient.get("cases")) {
			trackers.add(c.deepCopy());
			for (JsonNode drug : records.get("drugs"))
				if (drug.get("drug_name").asText().equalsIgnoreCase(c.get("drug_name").asText()))
					drugs.add(drug.deepCopy());
		}
	}

	/** Compares dotted version numbers part by part. */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
			if (p != q)
				return Integer.compare(p, q);
		}
		return 0;
	}

	private static int parse(String part) {
		try {
			return Integer.parseInt(part.replaceAll("\\D.*", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The page's folder as a zip whose entries start with the folder's name. */
	private byte[] zipPage(String page) throws IOException {
		File pageFolder = new File(new File(folder, "pages"), page);
		if (!pageFolder.isDirectory())
			throw new IllegalArgumentException("No such page: " + page);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File file : pageFolder.listFiles()) {
				zip.putNextEntry(new ZipEntry(page + "/" + file.getName()));
				byte[] data = Files.readAllBytes(file.toPath());
				if (file.getName().endsWith(".html"))
					data = new String(data, StandardCharsets.UTF_8).replace("${SERVER_URL}", baseUrl).getBytes(StandardCharsets.UTF_8);
				zip.write(data);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
