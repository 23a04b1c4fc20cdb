// Replacement for the app's sync web service (<STSyncUrl>/AppWebServices.asmx), which nothing serves: a small in-memory SOAP 1.1 server.
package syncserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * One user, rows kept in memory. Tables: clients, projects, categories, accounts, vehicles,
 * timelogs, expenses, projecttasks. Column names match case-insensitively, as in SQL Server.
 * Dates are text, yyyy-MM-dd HH:mm:ss; a modified time is stamped here in whole seconds, as the
 * device keeps its last sync, so rows a device put in its sync's last second do not come back
 * to it (and overwrite its later edits) on its next sync.
 *
 * Run: java syncserver.SyncServer PORT USERNAME PASSWORD [ROWSFILE]
 * ROWSFILE has one row a line: table TAB column=value TAB column=value ...; blank lines and
 * lines starting with # are skipped.
 */
public class SyncServer {

	private static final String NS = "http://tempuri.org/";
	private static final String PATH = "/AppWebServices.asmx";
	private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter MILLIS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	// Each Get and Put action and the table it works on
	private static final Map<String, String> GETS = new LinkedHashMap<String, String>();
	private static final Map<String, String> PUTS = new LinkedHashMap<String, String>();
	static {
		GETS.put("GetClients", "clients");
		GETS.put("GetProjects", "projects");
		GETS.put("GetCategories", "categories");
		GETS.put("GetAccounts", "accounts");
		GETS.put("GetVehicles", "vehicles");
		GETS.put("GetTimelogs", "timelogs");
		GETS.put("GetExpenses", "expenses");
		GETS.put("GetProjectTasks", "projecttasks");
		PUTS.put("PutClient", "clients");
		PUTS.put("PutProject", "projects");
		PUTS.put("PutCategory", "categories");
		PUTS.put("PutAccount", "accounts");
		PUTS.put("PutVehicle", "vehicles");
		PUTS.put("PutTimeLog", "timelogs");
		PUTS.put("PutExpense", "expenses");
	}

	private final String sUsername;
	private final String sPassword;
	private final String sUserId;
	// table -> guid -> row, in insertion order
	private final Map<String, Map<String, Map<String, String>>> Tables = new LinkedHashMap<String, Map<String, Map<String, String>>>();
	private HttpServer Server;

	public SyncServer(String sUsername, String sPassword) {
		this.sUsername = sUsername;
		this.sPassword = sPassword;
		// A GUID, as the real service gives; Sync takes more than 10 characters as success
		sUserId = UUID.nameUUIDFromBytes(("user:" + sUsername).getBytes(StandardCharsets.UTF_8)).toString();
		for (String sTable : GETS.values())
			Tables.put(sTable, new LinkedHashMap<String, Map<String, String>>());
	}

	/** Listens on the loopback address; port 0 picks a free port. Returns the bound port. */
	public int start(int nPort) throws IOException {
		Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
		Server.createContext("/", this::handle);
		Server.start();
		return getPort();
	}

	public int getPort() {
		return Server.getAddress().getPort();
	}

	public void stop() {
		Server.stop(0);
	}

	/** Inserts or replaces a row by its guid; a missing guid, created or modified is filled in. */
	public synchronized void addRow(String sTable, Map<String, String> Values) {
		Map<String, Map<String, String>> Rows = table(sTable);
		Map<String, String> Row = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		Row.putAll(Values);
		String sNow = LocalDateTime.now().format(SECONDS);
		if (isEmpty(Row.get("guid")))
			Row.put("guid", UUID.randomUUID().toString());
		if (isEmpty(Row.get("created")))
			Row.put("created", sNow);
		if (isEmpty(Row.get("modified")))
			Row.put("modified", sNow);
		Rows.put(Row.get("guid"), Row);
	}

	/** Copies of a table's rows, in insertion order. */
	public synchronized List<Map<String, String>> getRows(String sTable) {
		List<Map<String, String>> Copies = new ArrayList<Map<String, String>>();
		for (Map<String, String> Row : table(sTable).values()) {
			Map<String, String> Copy = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			Copy.putAll(Row);
			Copies.add(Copy);
		}
		return Copies;
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: java syncserver.SyncServer PORT USERNAME PASSWORD [ROWSFILE]");
			System.exit(2);
		}
		SyncServer Server = new SyncServer(args[1], args[2]);
		if (args.length > 3)
			Server.loadRows(args[3]);
		int nPort = Server.start(Integer.parseInt(args[0]));
		System.out.println("Sync server: set STSyncUrl to http://127.0.0.1:" + nPort + " (serving " + PATH + ")");
	}

	private void loadRows(String sFile) throws IOException {
		for (String sLine : Files.readAllLines(Paths.get(sFile), StandardCharsets.UTF_8)) {
			if (sLine.trim().isEmpty() || sLine.startsWith("#"))
				continue;
			String[] Parts = sLine.split("\t");
			Map<String, String> Row = new LinkedHashMap<String, String>();
			for (int i = 1; i < Parts.length; i++) {
				int nEq = Parts[i].indexOf('=');
				if (nEq > 0)
					Row.put(Parts[i].substring(0, nEq), Parts[i].substring(nEq + 1));
			}
			addRow(Parts[0].trim(), Row);
		}
	}

	private Map<String, Map<String, String>> table(String sTable) {
		Map<String, Map<String, String>> Rows = Tables.get(sTable);
		if (Rows == null)
			throw new IllegalArgumentException("No table " + sTable + "; tables: " + Tables.keySet());
		return Rows;
	}

	// ----------------------------------------------------------------
	// HTTP and SOAP
	// ----------------------------------------------------------------

	/** A SOAP fault; the message becomes the faultstring. */
	private static class Fault extends Exception {
		private static final long serialVersionUID = 1L;

		Fault(String sMessage) {
			super(sMessage);
		}
	}

	private void handle(HttpExchange Exchange) throws IOException {
		try {
			if (!Exchange.getRequestURI().getPath().endsWith(PATH) || !"POST".equals(Exchange.getRequestMethod())) {
				send(Exchange, 404, "text/plain; charset=utf-8", "Not found: POST SOAP requests to " + PATH);
				return;
			}
			int nStatus = 200;
			String sBody;
			try {
				String sAction = Exchange.getRequestHeaders().getFirst("SOAPAction");
				sAction = sAction == null ? "" : sAction.replace("\"", "");
				if (!sAction.startsWith(NS))
					throw new Fault("Unknown SOAP action: " + sAction);
				sBody = answer(sAction.substring(NS.length()), readParams(Exchange.getRequestBody()));
			} catch (Fault f) {
				// .NET answers a fault with status 500
				nStatus = 500;
				sBody = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(f.getMessage()) + "</faultstring></soap:Fault>";
			}
			send(Exchange, nStatus, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + sBody + "</soap:Body></soap:Envelope>");
		} catch (RuntimeException e) {
			// Seen on the console rather than lost in the HTTP server's thread
			e.printStackTrace();
			send(Exchange, 500, "text/plain; charset=utf-8", e.toString());
		}
	}

	private static void send(HttpExchange Exchange, int nStatus, String sType, String sText) throws IOException {
		byte[] Bytes = sText.getBytes(StandardCharsets.UTF_8);
		Exchange.getResponseHeaders().set("Content-Type", sType);
		Exchange.sendResponseHeaders(nStatus, Bytes.length);
		OutputStream Out = Exchange.getResponseBody();
		Out.write(Bytes);
		Out.close();
	}

	/**
	 * The method element's children: a text child is a String (null when empty or nil), one
	 * with child elements (COLUMNS, VALUES as <string> items) is a List of their texts.
	 */
	private static Map<String, Object> readParams(InputStream In) throws Fault, IOException {
		ByteArrayOutputStream Bytes = new ByteArrayOutputStream();
		byte[] Buffer = new byte[8192];
		for (int n; (n = In.read(Buffer)) > 0;)
			Bytes.write(Buffer, 0, n);
		Element Method;
		try {
			DocumentBuilderFactory Factory = DocumentBuilderFactory.newInstance();
			Factory.setNamespaceAware(true);
			Element Envelope = Factory.newDocumentBuilder().parse(new ByteArrayInputStream(Bytes.toByteArray())).getDocumentElement();
			Element Body = firstElement(Envelope, "Body");
			Method = Body == null ? null : firstElement(Body, null);
		} catch (Exception e) {
			throw new Fault("Unreadable SOAP request: " + e.getMessage());
		}
		if (Method == null)
			throw new Fault("SOAP request without a method element");
		Map<String, Object> Params = new LinkedHashMap<String, Object>();
		for (Element Param = firstElement(Method, null); Param != null; Param = nextElement(Param)) {
			if (firstElement(Param, null) == null) {
				Params.put(Param.getLocalName(), text(Param));
			} else {
				List<String> Items = new ArrayList<String>();
				for (Element Item = firstElement(Param, null); Item != null; Item = nextElement(Item))
					Items.add(text(Item));
				Params.put(Param.getLocalName(), Items);
			}
		}
		return Params;
	}

	private static String text(Element e) {
		String s = e.getTextContent();
		return s.isEmpty() ? null : s;
	}

	private static Element firstElement(Node Parent, String sLocalName) {
		for (Node n = Parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (sLocalName == null || sLocalName.equals(n.getLocalName())))
				return (Element) n;
		return null;
	}

	private static Element nextElement(Element e) {
		for (Node n = e.getNextSibling(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	// ----------------------------------------------------------------
	// Actions
	// ----------------------------------------------------------------

	/** The <XResponse> element for an action. */
	private synchronized String answer(String sMethod, Map<String, Object> Params) throws Fault {
		if (sMethod.equals("ApiVersion"))
			return response(sMethod, "1");
		if (sMethod.equals("Authenticate")) {
			// An empty parameter arrives as null
			boolean bOk = sUsername.equals(orEmpty(Params.get("USERNAME"))) && sPassword.equals(orEmpty(Params.get("PASSWORD")));
			// A wrong pair gets an empty result, which Sync reports as a failed sign-in
			return response(sMethod, bOk ? escape(sUserId) : "");
		}
		if (sMethod.equals("BeginSyncSession") || sMethod.equals("EndSyncSession"))
			return "<" + sMethod + "Response xmlns=\"" + NS + "\" />";
		if (GETS.containsKey(sMethod)) {
			checkUser(Params);
			return response(sMethod, selectRows(GETS.get(sMethod), Params));
		}
		if (PUTS.containsKey(sMethod)) {
			checkUser(Params);
			putRow(PUTS.get(sMethod), Params);
			return "<" + sMethod + "Response xmlns=\"" + NS + "\" />";
		}
		throw new Fault("Unknown SOAP action: " + NS + sMethod);
	}

	private static String response(String sMethod, String sResult) {
		return "<" + sMethod + "Response xmlns=\"" + NS + "\"><" + sMethod + "Result>" + sResult
			+ "</" + sMethod + "Result></" + sMethod + "Response>";
	}

	private void checkUser(Map<String, Object> Params) throws Fault {
		if (!sUserId.equals(Params.get("USERID")))
			throw new Fault("Unknown user id: " + Params.get("USERID"));
	}

	/**
	 * Rows modified after MODIFIEDAFTER (and created after CREATEDAFTER when sent), each an
	 * <ArrayOfString> of the COLUMNS in their order; an empty value is an empty <string />.
	 */
	private String selectRows(String sTable, Map<String, Object> Params) throws Fault {
		LocalDateTime ModifiedAfter = paramDate(Params, "MODIFIEDAFTER");
		LocalDateTime CreatedAfter = Params.get("CREATEDAFTER") == null ? null : paramDate(Params, "CREATEDAFTER");
		if (!(Params.get("COLUMNS") instanceof String))
			throw new Fault("COLUMNS must be a comma-separated list");
		List<String> Columns = splitColumns((String) Params.get("COLUMNS"));

		StringBuilder sb = new StringBuilder();
		for (Map<String, String> Row : table(sTable).values()) {
			if (!after(Row.get("modified"), ModifiedAfter) || (CreatedAfter != null && !after(Row.get("created"), CreatedAfter)))
				continue;
			sb.append("<ArrayOfString>");
			for (String sColumn : Columns) {
				String sValue = column(Row, sColumn);
				if (isEmpty(sValue))
					sb.append("<string />");
				else
					sb.append("<string>").append(escape(sValue)).append("</string>");
			}
			sb.append("</ArrayOfString>");
		}
		return sb.toString();
	}

	/** COLUMNS and VALUES pair up by index; the row's modified time is stamped now. */
	private void putRow(String sTable, Map<String, Object> Params) throws Fault {
		Object Columns = Params.get("COLUMNS");
		Object Values = Params.get("VALUES");
		String sGuid = (String) Params.get("GUID");
		if (isEmpty(sGuid))
			throw new Fault("GUID is required");
		// An empty array arrives as an empty element, read as null
		if (Columns == null)
			Columns = new ArrayList<String>();
		if (Values == null)
			Values = new ArrayList<String>();
		if (!(Columns instanceof List) || !(Values instanceof List) || ((List<?>) Columns).size() != ((List<?>) Values).size())
			throw new Fault("COLUMNS and VALUES must be string arrays of the same length");

		Map<String, Map<String, String>> Rows = table(sTable);
		Map<String, String> Row = Rows.get(sGuid);
		if (Row == null)
			Row = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < ((List<?>) Columns).size(); i++)
			Row.put((String) ((List<?>) Columns).get(i), (String) ((List<?>) Values).get(i));
		String sNow = LocalDateTime.now().format(SECONDS);
		Row.put("guid", sGuid);
		Row.put("modified", sNow);
		if (isEmpty(Row.get("created")))
			Row.put("created", sNow);
		Rows.put(sGuid, Row);
	}

	// Splits at commas outside parentheses: "guid,CONVERT(varchar,modified,120),[Name]"
	private static List<String> splitColumns(String sColumns) {
		List<String> Columns = new ArrayList<String>();
		int nDepth = 0, nStart = 0;
		for (int i = 0; i < sColumns.length(); i++) {
			char c = sColumns.charAt(i);
			if (c == '(')
				nDepth++;
			else if (c == ')')
				nDepth--;
			else if (c == ',' && nDepth == 0) {
				Columns.add(sColumns.substring(nStart, i).trim());
				nStart = i + 1;
			}
		}
		Columns.add(sColumns.substring(nStart).trim());
		return Columns;
	}

	// A column is name, [name] or CONVERT(varchar,name,120), which gives the date to the second
	private static String column(Map<String, String> Row, String sColumn) {
		boolean bConvert = sColumn.regionMatches(true, 0, "CONVERT(", 0, 8) && sColumn.endsWith(")");
		if (bConvert) {
			String[] Args = sColumn.substring(8, sColumn.length() - 1).split(",");
			sColumn = Args.length > 1 ? Args[1].trim() : "";
		}
		if (sColumn.startsWith("[") && sColumn.endsWith("]"))
			sColumn = sColumn.substring(1, sColumn.length() - 1);
		String sValue = Row.get(sColumn);
		if (bConvert && sValue != null) {
			LocalDateTime Date = parseDate(sValue);
			if (Date != null)
				sValue = Date.format(SECONDS);
		}
		return sValue;
	}

	private static LocalDateTime paramDate(Map<String, Object> Params, String sName) throws Fault {
		Object Value = Params.get(sName);
		LocalDateTime Date = Value instanceof String ? parseDate((String) Value) : null;
		if (Date == null)
			throw new Fault(sName + " must be a date, yyyy-MM-dd HH:mm:ss: " + Value);
		return Date;
	}

	// A row date that is missing or unreadable counts as new, so the row is not hidden
	private static boolean after(String sDate, LocalDateTime Limit) {
		LocalDateTime Date = sDate == null ? null : parseDate(sDate);
		return Date == null || Date.isAfter(Limit);
	}

	// yyyy-MM-dd HH:mm:ss, with or without .SSS, or a date alone (CREATEDAFTER)
	private static LocalDateTime parseDate(String s) {
		s = s.trim();
		try {
			if (s.length() == 10)
				return LocalDate.parse(s).atStartOfDay();
			return LocalDateTime.parse(s, s.length() > 19 ? MILLIS : SECONDS);
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	private static Object orEmpty(Object Value) {
		return Value == null ? "" : Value;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static String escape(String s) {
		// \r is kept as a reference, else the parser turns it into \n
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\r", "&#13;");
	}
}
