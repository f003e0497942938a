package hoststandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the host server (the mobile collector behind HttpRequest's /mg/request and /avl/event
 * URLs, the ETS file service and the vehicle-data service), which cannot be had. A small HTTPS server
 * on this machine, plain Java, that reads the app's own binary requests (gzip; header, two-byte
 * request word, body, all little-endian, strings with a four-byte length) and answers in the app's own
 * response format (gzip; two-byte status, then the body the response class reads). Its answers are
 * built from what it was sent and what it received before: a login answers for the driver it was
 * given (and refuses another password for a driver it knows), a text message sent comes down in that
 * driver's next message sync or event post, events sent are counted per driver. Request types it has
 * no rule for get status 0 with an empty body, which the app reads as an empty result.
 *
 * Start: java -cp target/classes hoststandin.HostStandIn [port] [ota-package version-code version-name]
 * (from the project folder; TLS key in stubs/hoststandin/standin.p12, password "standin"). The app
 * finds it through the host_address setting (src/main/res/values/http.xml), and trusts its
 * certificate with -Djavax.net.ssl.trustStore=stubs/hoststandin/standin.p12
 * -Djavax.net.ssl.trustStorePassword=standin, which trustStandIn() sets for tests.
 */
public final class HostStandIn
{
    public static final int DEFAULT_PORT = 8443;
    public static final String KEYSTORE = "stubs/hoststandin/standin.p12";
    /** The company and fleet configuration the host keeps (see the file's own comment). */
    public static final String COMPANY = "stubs/hoststandin/company.txt";
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    /** Request types (HttpRecordType and the request classes' RECORD_TYPE). */
    static final int PING = 1;
    static final int TIME = 2;
    static final int REGISTRATION_CHECK = 101;
    static final int LOGIN = 105;
    static final int COMPANY_DETAIL = 106;
    static final int LOGOUT = 107;
    static final int DRIVER_LOG = 108;
    static final int MODULES = 109;
    static final int FLEET = 111;
    static final int VEHICLE_TYPES = 0xD0;
    static final int SEND_MESSAGE = 114;
    static final int SYNC_MESSAGES = 0x85;
    static final int SYNC_FORMS = 134;
    static final int LAST_INSPECTION = 113;
    static final int UPDATE_TRIP_STATUS = 201;
    static final int RETRIEVE_ROUTES = 204;
    static final int CERTIFY_REPAIR = 209;
    static final int DRIVER_LOG_EMAIL = 210;
    static final int CAMERA_LIST = 0x8B;
    static final int VIDEO_PERMISSION = 140;
    static final int VIDEO_CONFIG = 141;

    static final int STATUS_OK = 0;
    static final int STATUS_INVALID_PASSWORD = 28;
    static final int STATUS_USER_NOT_LOGIN = 31;
    static final int INVALID_PASSWORD_TRIES = 3;

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final Map<String, Driver> drivers = new HashMap<>();
    private final Map<String, List<Message>> inboxes = new HashMap<>();
    /** The company's form templates (Form in IgnitionSerializer layout), and the form messages kept per driver. */
    private final List<Writer> forms = new ArrayList<>();
    private final List<Long> formSids = new ArrayList<>();
    private final Map<String, List<Writer>> formInboxes = new HashMap<>();
    /** The routes assigned to each driver (TripDetail records). */
    private final Map<String, List<Writer>> routes = new HashMap<>();
    private final Map<String, Integer> eventBatches = new HashMap<>();
    private final Map<String, Integer> vehicleDataSets = new HashMap<>();
    private final Map<String, Calendar[]> logRequests = new HashMap<>();
    private final java.util.Set<String> editedLogs = new java.util.HashSet<>();
    /** The back office's edits of each driver's log, as the log's events (JSON). */
    private final Map<String, List<String>> logEdits = new HashMap<>();
    private final List<String> requestLog = new ArrayList<>();
    /** The company configuration: each key with its values in file order. */
    private final Map<String, List<String>> company = new LinkedHashMap<>();

    /** The SID of the company's inspection form, none (0) until a test gives one. */
    private long inspectionFormSid;
    /** Each vehicle's last inspection on the host: its report's fields, name and value in turn. */
    private final Map<String, String[]> lastInspections = new HashMap<>();
    /** The repairs that drivers certified: "vehicle or trailer: defect" (the defect's certify parameters). */
    private final List<String> certifiedRepairs = new ArrayList<>();
    /** The ELD data files posted to the ETS file service: guid, file name, Driver-ID, Company-ID, the file's text. */
    private final List<String[]> etsFiles = new ArrayList<>();
    /** The driver log email requests: driver, recipient, comment, the log events (JSON). */
    private final List<String[]> logEmails = new ArrayList<>();
    /** The cameras of each vehicle (by name): host camera SID, name, model, connection type, SSID, password, frame rate. */
    private final Map<String, List<String[]>> cameras = new HashMap<>();

    private File otaPackage;
    private int otaVersionCode;
    private String otaVersionName;

    private static final class Driver
    {
        String password;
        String phone;
        boolean loggedIn;
        long sid;
        int invalidPasswords;
    }

    private static final class Message
    {
        String id;
        int type;
        String sender;
        String body;
        int priority;
        byte[] sentTime;
        boolean needAckReceived;
        boolean needAckRead;
        boolean needReply;
    }

    private HostStandIn(int port) throws IOException
    {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        for (String line : Files.readAllLines(new File(COMPANY).toPath(), StandardCharsets.UTF_8))
        {
            int colon = line.indexOf(':');
            if (!line.startsWith("#") && colon > 0)
            {
                company.computeIfAbsent(line.substring(0, colon).trim(), key -> new ArrayList<>()).add(line.substring(colon + 1).trim());
            }
        }
    }

    /**
     * The back office changes the company's settings of a module: each "key=value" given takes the
     * place of that key's value in the module's first record, or is added to it; the next module
     * sync hands them down.
     */
    public synchronized void changeSettings(String module, String... settings)
    {
        List<String> records = company.computeIfAbsent("module " + module, key -> new ArrayList<>(Collections.singletonList("")));
        Map<String, String> record = new LinkedHashMap<>();
        for (String setting : (records.get(0) + ";" + String.join(";", settings)).split(";"))
        {
            int equals = setting.indexOf('=');
            if (equals > 0)
            {
                record.put(setting.substring(0, equals), setting.substring(equals + 1));
            }
        }
        StringBuilder changed = new StringBuilder();
        for (Map.Entry<String, String> setting : record.entrySet())
        {
            changed.append(changed.length() == 0 ? "" : ";").append(setting.getKey()).append('=').append(setting.getValue());
        }
        records.set(0, changed.toString());
    }

    /** The company's values under a key, none when it has none. */
    private List<String> values(String key)
    {
        List<String> list = company.get(key);
        return list == null ? new ArrayList<>() : list;
    }

    private String value(String key)
    {
        List<String> list = values(key);
        return list.isEmpty() ? "" : list.get(0);
    }

    public static HostStandIn start(int port) throws IOException
    {
        HostStandIn standIn = new HostStandIn(port);
        standIn.server.start();
        return standIn;
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /**
     * Offers an app package through the OTA information of each login, downloaded from /ota/.
     */
    public synchronized void offerAppPackage(File file, int versionCode, String versionName)
    {
        otaPackage = file;
        otaVersionCode = versionCode;
        otaVersionName = versionName;
    }

    /**
     * Asks the device of a driver for its log archives of the days from and to (UTC), in the
     * downlink of that driver's next event post.
     */
    public synchronized void requestLogs(String driverId, Calendar from, Calendar to)
    {
        logRequests.put(driverId, new Calendar[] { from, to });
    }

    /**
     * A back-office user edited the driver's log: added a duty status (0 off, 1 sleeper, 2 driving,
     * 3 on duty) at a time (a UTC calendar) for a reason. The host keeps the edit in the driver's
     * log, and the driver's event posts say so (a HOS result, log edited) until the device fetches
     * the driver's log.
     */
    public synchronized void editLog(String driverId, Calendar time, int dutyStatus, String reason)
    {
        editLog(driverId, time, dutyStatus, reason, "");
    }

    /**
     * The same edit with more fields of the event, each with its leading comma (such as
     * ,"CMOD":4 for the mode).
     */
    public synchronized void editLog(String driverId, Calendar time, int dutyStatus, String reason, String fields)
    {
        editedLogs.add(driverId);
        // a duty status event (RecType 41) added (Action 1) by an edit (Status 3) of a user other
        // than the driver (Origin 3)
        logEdits.computeIfAbsent(driverId, key -> new ArrayList<>()).add(String.format(java.util.Locale.US,
                "{\"RecType\":41,\"RecTime\":\"%1$tFT%1$tT\",\"DS\":%2$d,\"Origin\":3,\"Status\":3,\"Action\":1,"
                + "\"EvtGUID\":\"%3$s\",\"EdtTime\":\"%4$tFT%4$tT\",\"Comment\":\"%5$s\"%6$s}",
                time, dutyStatus, UUID.randomUUID(), Calendar.getInstance(TimeZone.getTimeZone("UTC")), reason, fields));
    }

    /**
     * The company's inspection form: the form sync hands it to the drivers, the vehicle types name
     * it as their inspection form, and the last inspections are reports on it.
     */
    public synchronized void inspectionForm(long sid, String template)
    {
        inspectionFormSid = sid;
        offerForm(sid, template);
    }

    /**
     * A vehicle's last inspection as the host keeps it: a report on the inspection form with the
     * fields given, name and value in turn (such as IsSafe and ReportedDefects).
     */
    public synchronized void lastInspection(String vehicleName, String... fields)
    {
        lastInspections.put(vehicleName, fields);
    }

    /**
     * The back office fits a vehicle with a camera (its host SID, name, model, connection type,
     * SSID, password and frame rate): the host then grants the vehicle video and lists the camera.
     */
    public synchronized void addCamera(String vehicleName, long hostSid, String name, String model, String connectionType,
                                       String ssid, String password, int frameRate)
    {
        cameras.computeIfAbsent(vehicleName, key -> new ArrayList<>())
                .add(new String[] { String.valueOf(hostSid), name, model, connectionType, ssid, password, String.valueOf(frameRate) });
    }

    /**
     * Makes this JVM's default TLS trust the stand-in's certificate.
     */
    public static void trustStandIn()
    {
        System.setProperty("javax.net.ssl.trustStore", new File(KEYSTORE).getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(KEYSTORE_PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The repairs certified so far, "vehicle or trailer: defect" each. */
    public synchronized List<String> getCertifiedRepairs()
    {
        return new ArrayList<>(certifiedRepairs);
    }

    /** What was asked, one line a request: "path type driverId". */
    public synchronized List<String> getRequestLog()
    {
        return new ArrayList<>(requestLog);
    }

    public synchronized int getEventBatchCount(String driverId)
    {
        Integer count = eventBatches.get(driverId);
        return count == null ? 0 : count;
    }

    public static void main(String[] args) throws Exception
    {
        HostStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        if (args.length > 3)
        {
            standIn.offerAppPackage(new File(args[1]), Integer.parseInt(args[2]), args[3]);
        }
        System.out.println("Host stand-in listening on https://localhost:" + standIn.getPort());
    }

    private static SSLContext sslContext() throws IOException
    {
        try (InputStream in = new FileInputStream(System.getProperty("hoststandin.keystore", KEYSTORE)))
        {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEYSTORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("Cannot load the stand-in's TLS key", e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            byte[] requestBody = readAll(exchange.getRequestBody());
            if (path.endsWith("/mg/request") || path.endsWith("/avl/event"))
            {
                byte[] reply = collector(gunzip(requestBody), path.endsWith("/avl/event"));
                send(exchange, 200, "application/octet-stream", gzip(reply));
            }
            else if (path.startsWith("/ota/"))
            {
                File file;
                synchronized (this)
                {
                    file = otaPackage;
                }
                if (file != null && path.equals("/ota/" + file.getName()))
                {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
                else
                {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
            }
            else if (path.contains("/deviceintegrator/api/"))
            {
                send(exchange, 200, "application/json", vehicleData(path, uri.getQuery()).getBytes(StandardCharsets.UTF_8));
            }
            else if (path.startsWith("/eds/"))
            {
                logRequest(path + " " + exchange.getRequestMethod() + " " + requestBody.length);
                boolean posted = path.endsWith("/files") && "POST".equals(exchange.getRequestMethod());
                send(exchange, posted ? 201 : 200, "application/json",
                        ets(path, uri.getQuery(), exchange.getRequestHeaders(), requestBody).getBytes(StandardCharsets.UTF_8));
            }
            else
            {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        }
        catch (RuntimeException e)
        {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        finally
        {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        }
    }

    /**
     * One collector request: the header (HttpHeader), the request word unless it is an event
     * post (one sent to the AVL URL, or of message type 0: the driver's log and OBC entries), then
     * the body of the request type.
     */
    byte[] collector(byte[] request, boolean avl)
    {
        Reader in = new Reader(request);
        in.readByte();                      // system id
        in.readByte();                      // service id
        boolean event = avl || in.readByte() == 0;      // message type
        in.readString();                    // request id
        in.readByte();                      // version
        in.readBytes(6);                    // request time
        in.readByte();                      // sender type
        in.readByte();                      // id type
        long senderId = in.readLong();
        in.readString();                    // mobile ip
        String companyId = in.readString();
        String phone = in.readString();
        String driverId = in.readString();
        in.readLong();                      // vehicle sid
        int type = -1;
        if (!event)
        {
            type = (in.readShort() & 0xFFFF) >> 4;
        }
        logRequest((avl ? "/avl/event " : "/mg/request ") + type + " " + driverId);

        Writer out = new Writer();
        int status;
        synchronized (this)
        {
            if (event)
            {
                Integer count = eventBatches.get(driverId);
                eventBatches.put(driverId, count == null ? 1 : count + 1);
                status = STATUS_OK;
                out.dateTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
                downlinks(out, driverId);
            }
            else
            {
                status = answer(type, in, out, senderId, companyId, phone, driverId);
            }
        }
        Writer reply = new Writer();
        reply.int16(status);
        reply.bytes(out.toBytes());
        return reply.toBytes();
    }

    private int answer(int type, Reader in, Writer out, long senderId, String companyId, String phone, String driverId)
    {
        switch (type)
        {
            case PING:
                out.string("OK");
                return STATUS_OK;
            case TIME:
                out.dateTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
                return STATUS_OK;
            case REGISTRATION_CHECK:
                return registrationCheck(in, out, senderId, companyId);
            case LOGIN:
                return login(in, out, companyId, phone);
            case LOGOUT:
                Driver driver = drivers.get(driverId);
                if (driver != null)
                {
                    driver.loggedIn = false;
                }
                return STATUS_OK;
            case MODULES:
                return modules(out);
            case DRIVER_LOG:
                return driverLog(in, out, driverId);
            case COMPANY_DETAIL:
                return companyDetail(out);
            case FLEET:
                return fleet(in, out);
            case VEHICLE_TYPES:
                return vehicleTypes(out);
            case SYNC_FORMS:
                return syncForms(out);
            case SEND_MESSAGE:
                return sendMessage(in, driverId);
            case SYNC_MESSAGES:
                return syncMessages(out, driverId);
            case LAST_INSPECTION:
                return lastInspection(in, out);
            case CERTIFY_REPAIR:
                // SubmitCertifyRepairReportRequest: vehicle or trailer, its id, the defects certified
                in.readByte();
                String asset = in.readString();
                for (int i = in.readInt(); i > 0; i--)
                {
                    certifiedRepairs.add(asset + ": " + in.readString());
                }
                return STATUS_OK;
            case DRIVER_LOG_EMAIL:
                // DriverLogEmailRequest: latitude, longitude, relay serial number, then the request kept
                in.readInt();
                in.readInt();
                in.readLong();
                logEmails.add(new String[] { driverId, in.readString(), in.readString(), in.readString() });
                return STATUS_OK;
            case VIDEO_PERMISSION:
                // VideoPermissionResponse: video is granted for a vehicle with cameras
                out.bool(cameras.containsKey(in.readString()));
                return STATUS_OK;
            case VIDEO_CONFIG:
                return videoConfig(out);
            case CAMERA_LIST:
                in.readString();                // company
                return cameraList(in.readString(), out);
            case UPDATE_TRIP_STATUS:
                // UpdateTripStatusResponse: the trip's actual SID, which the host keeps as the trip's own
                out.int64(in.readLong());
                return STATUS_OK;
            case RETRIEVE_ROUTES:
                // RetrieveRoutesResponse: the routes assigned to the driver
                List<Writer> assigned = routes.getOrDefault(driverId, Collections.emptyList());
                out.int32(assigned.size());
                assigned.forEach(out::object);
                return STATUS_OK;
            default:
                return STATUS_OK;
        }
    }

    /** PhoneRegistrationCheckResponse, status 0: the device is registered with its company. */
    private int registrationCheck(Reader in, Writer out, long senderId, String companyId)
    {
        in.readByte();                      // platform id
        in.readString();                    // app version
        String osInfo = in.readString();
        out.string(value("company name")).string(value("company id")).string(value("company name")).string(value("company id"));
        out.bool(true).bool(true).bool(true);           // may add devices, drivers, vehicles
        out.string("");                                 // secondary company id
        out.string("").string("").string("");           // single sign-on tenant, URL, secret
        out.string(String.valueOf(senderId));           // bluetooth address
        out.string(osInfo);
        out.string("");                                 // mobile redirect URL
        out.bool(false);                                // force logout
        return STATUS_OK;
    }

    /** LoginResponse for the driver given; a known driver with another password is refused. */
    private int login(Reader in, Writer out, String companyId, String phone)
    {
        in.readByte();                      // option
        String driverId = in.readString();
        String password = in.readString();
        Driver driver = drivers.get(driverId);
        if (driver == null)
        {
            driver = new Driver();
            driver.password = password;
            driver.sid = drivers.size() + 1;
            drivers.put(driverId, driver);
        }
        else if (!driver.password.equals(password))
        {
            driver.invalidPasswords++;
            out.int32(Math.max(0, INVALID_PASSWORD_TRIES - driver.invalidPasswords));
            return STATUS_INVALID_PASSWORD;
        }
        driver.invalidPasswords = 0;
        boolean onOtherDevice = driver.loggedIn && driver.phone != null && !driver.phone.equals(phone);
        String lastPhone = driver.phone == null ? "" : driver.phone;

        out.string(driverId).string(value("company id")).string(value("company name"));
        out.string("Driver").string(driverId);          // first and last name
        if (otaPackage != null)
        {
            Writer ota = otaInfo();
            out.int32(ota.length());
            out.bytes(ota.toBytes());
        }
        else
        {
            out.int32(0);
        }
        out.bool(onOtherDevice);
        out.dateTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
        out.string(lastPhone);
        out.bool(false);                                // ELD exempt
        out.string("").string("");                      // CDL number and state
        out.int64(driver.sid);
        out.string(value("driver settings"));            // additional settings
        out.string("");                                 // CDL jurisdiction
        out.string(driverId);                           // did
        out.string("");                                 // PIN
        out.string(UUID.randomUUID().toString());       // token
        out.string("false");                            // force logout

        driver.loggedIn = true;
        driver.phone = phone;
        return STATUS_OK;
    }

    /**
     * ModulesResponse: a list of RetrieveModulesResult (module name, its records), one a module
     * of the company configuration.
     */
    private int modules(Writer out)
    {
        Map<String, List<String>> modules = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : company.entrySet())
        {
            if (entry.getKey().startsWith("module "))
            {
                modules.put(entry.getKey().substring("module ".length()), entry.getValue());
            }
        }
        out.int32(modules.size());
        for (Map.Entry<String, List<String>> module : modules.entrySet())
        {
            Writer result = new Writer().string(module.getKey()).int32(module.getValue().size());
            for (String record : module.getValue())
            {
                result.string(record);
            }
            out.object(result);
        }
        return STATUS_OK;
    }

    /**
     * DriverLogResponseV2: a JSON string holding the status and the driver's log of the days asked
     * for. The stand-in keeps no log events of the driver's own (it counts the event posts only),
     * so the log of a driver it knows holds the back office's edits only.
     */
    private int driverLog(Reader in, Writer out, String driverId)
    {
        int days = in.readInt();
        // the host knows the drivers that logged in and those whose logs the back office edited
        int status = drivers.containsKey(driverId) || logEdits.containsKey(driverId) ? STATUS_OK : STATUS_USER_NOT_LOGIN;
        editedLogs.remove(driverId);
        out.string("{\"rsp\":" + status + ",\"Days\":" + days + ",\"Events\":["
                + String.join(",", logEdits.getOrDefault(driverId, new ArrayList<>())) + "],\"CoDrivers\":[],\"DriverHist\":[],"
                + "\"Editors\":[],\"VehiclesUsed\":[],\"CertPrevDays\":[]}");
        return status;
    }

    /** CompanyDetailResponse: the company's name, time offsets, address, start of day and DOT number. */
    private int companyDetail(Writer out)
    {
        String[] address = value("company address").split(",\\s*");
        String[] stateAndCode = address.length > 2 ? address[2].split(" ") : new String[] { "", "" };
        out.string(value("company name"));
        out.float32(TimeZone.getDefault().getRawOffset() / 3600000f).float32(TimeZone.getDefault().getDSTSavings() / 3600000f);
        out.string(address[0]).string("").string(address.length > 1 ? address[1] : "");
        out.string(stateAndCode.length > 1 ? stateAndCode[1] : "").string(stateAndCode[0]).string("US");
        out.int32(0);                                   // day starts at midnight
        out.string(value("dot number"));
        return STATUS_OK;
    }

    /**
     * FleetResponse: one VehicleGroup (organization name, vehicle records) holding the company's
     * vehicles, or only the one named in the request.
     */
    private int fleet(Reader in, Writer out)
    {
        String name = in.readString();
        List<String> vehicles = new ArrayList<>();
        for (String vehicle : values("vehicle"))
        {
            if (name.isEmpty() || name.equalsIgnoreCase(vehicle.split("/")[1]))
            {
                vehicles.add(vehicle);
            }
        }
        Writer group = new Writer().string(value("company name")).int32(vehicles.size());
        for (String vehicle : vehicles)
        {
            group.string(vehicle);
        }
        out.int32(1).object(group);
        return STATUS_OK;
    }

    /** SyncTransportationAssetTypesResponse: a JSON string of the vehicle types of the company's vehicles. */
    private int vehicleTypes(Writer out)
    {
        StringBuilder types = new StringBuilder();
        List<String> ids = new ArrayList<>();
        for (String vehicle : values("vehicle"))
        {
            String id = vehicle.split("/")[11];
            if (!ids.contains(id))
            {
                ids.add(id);
                types.append(types.length() == 0 ? "" : ",").append("{\"Id\":\"").append(id).append("\",\"Name\":\"Tractor ")
                        .append(id).append("\",\"DefaultFormTemplateSid\":\"")
                        .append(inspectionFormSid == 0 ? "" : String.valueOf(inspectionFormSid)).append("\"")
                        // the inspection form, in English, for the vehicles in the USA
                        .append(inspectionFormSid == 0 ? "" : ",\"Countries\":[{\"Name\":\"USA\",\"Languages\":[{\"Code\":\"en\",\"FormTemplateSid\":\""
                                + inspectionFormSid + "\"}]}]").append("}");
            }
        }
        out.string("{\"AssetCategories\":[{\"Name\":\"Vehicle\",\"Types\":[" + types + "]}]}");
        return STATUS_OK;
    }

    /**
     * SyncFormAndFormCategoryResponse: a SyncFormAndFormCategoryResult in IgnitionSerializer layout
     * (forms, categories, last sync time, group form ids, global function): the company's forms
     * offered, which are all its group's forms; the sync time is now.
     */
    private int syncForms(Writer out)
    {
        out.int32(forms.size());
        for (Writer form : forms)
        {
            out.object(form);
        }
        out.int32(0).dateTime(Calendar.getInstance(TimeZone.getTimeZone("UTC"))).int32(formSids.size());
        for (Long sid : formSids)
        {
            out.int64(sid);
        }
        out.string("");
        return STATUS_OK;
    }

    /**
     * LastInspectionResponse: a SyncLastInspectionMessage (id, form SID, title, type, sender, the
     * form data's fields, priority, sent time) of the asset named; general error (1) when the host
     * has no inspection of it.
     */
    private int lastInspection(Reader in, Writer out)
    {
        in.readString();                    // asset type
        String[] fields = lastInspections.get(in.readString());
        if (fields == null)
        {
            return 1;
        }
        Writer data = new Writer().int32(fields.length / 2);
        for (int i = 0; i + 1 < fields.length; i += 2)
        {
            data.object(new Writer().string(fields[i]).string(fields[i + 1]).string("").int32(-1));
        }
        Calendar yesterday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // the message's fields follow the status as they are (the response takes them as one object)
        out.string(UUID.randomUUID().toString()).int64(inspectionFormSid).string("Previous Inspection Report")
                .int8(10).string("Host").object(data).int8(3).dateTime(yesterday);
        return STATUS_OK;
    }

    /**
     * VideoConfigResponse: the company's video configuration (VideoConfig's fields in their index
     * order): resolution, clip length (s), trigger event types (none), prequel and sequel (min),
     * standard and daylight offsets, daylight saving's start and end, microphone, date display,
     * driver facing camera, recording by HOS duty status and its configurations (none).
     */
    private int videoConfig(Writer out)
    {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        out.object(new Writer().int32(1).int32(60).int32(0).int32(2).int32(1).float32(0f).float32(0f).dateTime(now).dateTime(now)
                .int32(0).int32(1).int32(0).int32(0).int32(0));
        return STATUS_OK;
    }

    /** CameraListResponse: the vehicle's cameras (Camera's fields in their index order), with the vehicle's SID. */
    private int cameraList(String vehicleName, Writer out)
    {
        long vehicleSid = 0;
        for (String vehicle : values("vehicle"))
        {
            String[] fields = vehicle.split("/");
            if (fields[1].equalsIgnoreCase(vehicleName))
            {
                vehicleSid = Long.parseLong(fields[13]);
            }
        }
        List<String[]> list = cameras.getOrDefault(vehicleName, new ArrayList<>());
        out.int32(list.size());
        for (String[] camera : list)
        {
            out.object(new Writer().int64(Long.parseLong(camera[0])).int64(vehicleSid).string(camera[1]).string(camera[2]).string(camera[3])
                    .string(camera[4]).string(camera[5]).int32(Integer.parseInt(camera[6])).bool(false).string(""));
        }
        return STATUS_OK;
    }

    /** OTAInfo's fields in their index order: the app package, then the OBC files (none). */
    private Writer otaInfo()
    {
        Writer ota = new Writer();
        ota.string(otaVersionName).int32(otaVersionCode);
        ota.string("https://localhost:" + getPort() + "/ota/" + otaPackage.getName());
        ota.string(md5(otaPackage));
        for (int i = 5; i <= 16; i++)
        {
            ota.string("");
        }
        return ota;
    }

    /** A form template of the company (its sid, XML body and its reply forms' numbers), given in the next form sync. */
    public synchronized void offerForm(long sid, String body, String... replyForms)
    {
        Writer form = new Writer().int64(sid).string("").int64(0L).int64(0L).int32(replyForms.length);
        for (String number : replyForms)
        {
            form.string(number);
        }
        formSids.add(sid);
        forms.add(form.bool(false).int64(0L).dateTime(Calendar.getInstance(TimeZone.getTimeZone("UTC"))).string(body));
    }

    /**
     * A form message from the back office for a driver (SyncFormMessage: a scheduled stop when its
     * template is one), its fields as name, value pairs; it comes down in the driver's next message
     * sync or event post.
     */
    public synchronized void sendForm(String driverId, long templateSid, String title, String... fields)
    {
        Writer data = new Writer().int32(fields.length / 2);
        for (int i = 0; i + 1 < fields.length; i += 2)
        {
            data.object(new Writer().string(fields[i]).string(fields[i + 1]).string("").int32(-1));
        }
        Writer message = new Writer().string(UUID.randomUUID().toString()).int64(templateSid).string(title).int8(2).string("Dispatch");
        Calendar sent = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // not yet received, read or replied: received when sent, no read or replied time
        message.object(data).int8(1).dateTime(sent).dateTime(sent).bytes(new byte[12]).bool(false).bool(false).bool(false).int32(0).int32(0).int8(2);
        formInboxes.computeIfAbsent(driverId, key -> new ArrayList<>()).add(message);
    }

    /**
     * A route that the back office assigned to a driver (TripDetail: its plan SID, trip and route
     * ids, status, 3 when in progress), its stops "name;latitude;longitude" in their sequence, each
     * at a site of its own; the driver's route retrievals bring it.
     */
    public synchronized void assignRoute(String driverId, long sid, String routeId, String tripId, int status, String... stops)
    {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        byte[] none = new byte[6];                      // no time
        Writer route = new Writer().int64(sid).string(tripId).int8(status).dateTime(now).dateTime(now).int32(stops.length);
        for (int i = 0; i < stops.length; i++)
        {
            String[] stop = stops[i].split(";");
            // Site: name, geocode types, radii, no polygons, position, no address, type, version, id
            Writer site = new Writer().string(stop[0]).int8(0).int8(0).int8(0).float32(0f).float32(0f).int32(0).int32(0)
                    .float32(Float.parseFloat(stop[1])).float32(Float.parseFloat(stop[2]))
                    .string("").string("").string("").string("").string("").int64(0L).int8(0).string("S" + sid + "-" + (i + 1));
            // StopDetail: not yet arrived (status 1), no activities, nothing done yet
            route.object(new Writer().int64(sid * 100 + i + 1).string(stop[0]).object(site).dateTime(now).dateTime(now).int8(1).int32(0)
                    .int32(i + 1).string("").int64(0L).bytes(none).bytes(none).int64(0L).string(driverId).string("").int64(0L).string("")
                    .int32(0).dateTime(now).string("").string("").int8(0).string("").int32(0));
        }
        route.string(routeId).int64(0L).int64(0L).string(driverId).string("").int64(0L).string("").bytes(none).bytes(none).dateTime(now)
                .int8(0).int8(0).string("").int32(0);
        routes.computeIfAbsent(driverId, key -> new ArrayList<>()).add(route);
    }

    /**
     * A text message from the back office (the sender named) for a driver, asking for the receipt
     * and read acknowledgements that the company's messaging settings ask for (ackr, acka); it
     * comes down in the driver's next message sync or event post.
     */
    public synchronized void sendTextMessage(String driverId, String sender, String body)
    {
        Message message = new Message();
        message.id = UUID.randomUUID().toString();
        message.type = 1;
        message.sender = sender;
        message.body = body;
        message.priority = 2;
        message.sentTime = new Writer().dateTime(Calendar.getInstance(TimeZone.getTimeZone("UTC"))).toBytes();
        String messaging = ";" + value("module MESSAGING") + ";";
        message.needAckReceived = messaging.contains(";ackr=1;");
        message.needAckRead = messaging.contains(";acka=1;");
        inboxes.computeIfAbsent(driverId, key -> new ArrayList<>()).add(message);
    }

    /** MessagingSendRequest: kept for the driver's next message sync. */
    private int sendMessage(Reader in, String driverId)
    {
        Message message = new Message();
        in.readString();                    // the sender's own message id
        message.id = UUID.randomUUID().toString();
        message.type = in.readByte();
        message.body = in.readString();
        message.priority = in.readByte();
        message.sentTime = in.readBytes(6);
        message.needAckReceived = in.readBoolean();
        message.needAckRead = in.readBoolean();
        message.needReply = in.readBoolean();
        message.sender = driverId;
        List<Message> inbox = inboxes.get(driverId);
        if (inbox == null)
        {
            inbox = new ArrayList<>();
            inboxes.put(driverId, inbox);
        }
        inbox.add(message);
        return STATUS_OK;
    }

    /**
     * The downlink results of an event post (DriverLogAndObcEntriesSendResponse): each as its
     * length, its type and the length and fields of its detail. The messages kept for the driver
     * come down as a message result (DownlinkMessagesResult: new messages, sent message changes,
     * deleted ids), a request for the driver's logs as a log export result.
     */
    private void downlinks(Writer out, String driverId)
    {
        List<Writer> results = new ArrayList<>();
        if (inboxes.containsKey(driverId) || formInboxes.containsKey(driverId))
        {
            Writer messages = new Writer();
            messageChanges(messages, driverId);
            results.add(new Writer().int8(1).object(messages));
        }
        if (editedLogs.contains(driverId))
        {
            // DownlinkHOSResult: the log was edited
            results.add(new Writer().int8(3).object(new Writer().int8(1)));
        }
        Calendar[] logs = logRequests.remove(driverId);
        if (logs != null)
        {
            // DownlinkLogExportResult: the first and last day of the logs asked for
            results.add(new Writer().int8(8).object(new Writer().dateTime(logs[0]).dateTime(logs[1])));
        }
        out.int32(results.size());
        for (Writer result : results)
        {
            out.object(result);
        }
    }

    /**
     * SyncMessagesResponse: a SyncMessagesResult (IgnitionSerializer layout: fields in index
     * order, a list as its count and items, an object as its length and fields) holding the
     * messages kept for the driver since the last sync.
     */
    private int syncMessages(Writer out, String driverId)
    {
        out.dateTime(Calendar.getInstance(TimeZone.getTimeZone("UTC")));     // last sync time
        messageChanges(out, driverId);
        return STATUS_OK;
    }

    /** The new messages kept for the driver (taken out), no sent message changes, no deleted ids. */
    private void messageChanges(Writer out, String driverId)
    {
        List<Message> inbox = inboxes.remove(driverId);
        Writer newMessages = new Writer();
        newMessages.int32(inbox == null ? 0 : inbox.size());
        if (inbox != null)
        {
            for (Message message : inbox)
            {
                Writer item = new Writer();
                item.string(message.id).int8(message.type).string(message.sender).string(message.body);
                item.int8(message.priority).bytes(message.sentTime);
                // not yet received, read or replied: received when sent, no read or replied time
                item.bytes(message.sentTime).bytes(new byte[12]);
                item.bool(message.needAckReceived).bool(message.needAckRead).bool(message.needReply);
                newMessages.object(item);
            }
        }
        List<Writer> formMessages = formInboxes.remove(driverId);
        newMessages.int32(formMessages == null ? 0 : formMessages.size());
        for (Writer formMessage : formMessages == null ? new ArrayList<Writer>() : formMessages)
        {
            newMessages.object(formMessage);
        }
        newMessages.int32(0);                                   // recall messages

        out.object(newMessages);
        out.int32(0);                                           // sent message changes
        out.object(new Writer().int32(0).int32(0));             // deleted inbox and sent ids
    }

    /**
     * The vehicle-data service: data sets posted are counted per equipment; the summary answers
     * for the worker it was asked about, with that count as its status code.
     */
    private synchronized String vehicleData(String path, String query)
    {
        Map<String, String> parameters = new HashMap<>();
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                int equals = pair.indexOf('=');
                if (equals > 0)
                {
                    parameters.put(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
        }
        String equipment = String.valueOf(parameters.get("EquipmentIdentifier"));
        logRequest(path + " " + equipment);
        if (path.endsWith("processcompresseddataset"))
        {
            Integer count = vehicleDataSets.get(equipment);
            vehicleDataSets.put(equipment, count == null ? 1 : count + 1);
            return "{}";
        }
        if (path.endsWith("performancemonitoringsummaries"))
        {
            Integer count = vehicleDataSets.get(equipment);
            String worker = String.valueOf(parameters.get("WorkerIdentifier"));
            return "{\"WorkerIdentifier\":\"" + worker + "\",\"WorkerName\":{\"First\":\"Driver\",\"Middle\":\"\",\"Last\":\""
                    + worker + "\"},\"Status\":{\"StatusCode\":" + (count == null ? 0 : count) + "}}";
        }
        return "{}";
    }

    /**
     * The ETS file service: an ELD data file posted to /eds/files (a multipart form of guid, file
     * and fdsFileJson, with the Driver-ID and Company-ID headers) is kept, and its transfer is done
     * when its status is asked for (/eds/status?guid=): a TransferStatus of the file, or an error
     * for a guid never posted. Other paths (the health check) answer an empty object.
     */
    private synchronized String ets(String path, String query, com.sun.net.httpserver.Headers headers, byte[] body)
    {
        if (path.endsWith("/files"))
        {
            String type = String.valueOf(headers.getFirst("Content-Type"));
            String delimiter = "\r\n--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
            String guid = "";
            String fileName = "";
            String text = "";
            for (String part : ("\r\n" + new String(body, StandardCharsets.ISO_8859_1)).split(java.util.regex.Pattern.quote(delimiter)))
            {
                int contentStart = part.indexOf("\r\n\r\n");
                if (contentStart < 0)
                {
                    continue;
                }
                String partHeaders = part.substring(0, contentStart);
                String content = part.substring(contentStart + 4);
                if (partHeaders.contains("name=\"guid\""))
                {
                    guid = content;
                }
                else if (partHeaders.contains("name=\"file\""))
                {
                    fileName = partHeaders.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                    text = content;
                }
            }
            etsFiles.add(new String[] { guid, fileName, headers.getFirst("Driver-ID"), headers.getFirst("Company-ID"), text });
            return "{\"queryStatus\":{\"status\":\"SUCCESS\"},\"fileStatuses\":[" + fileStatus(etsFiles.get(etsFiles.size() - 1), "PENDING") + "]}";
        }
        if (path.endsWith("/status"))
        {
            for (String[] file : etsFiles)
            {
                if (query != null && query.equals("guid=" + file[0]))
                {
                    return "{\"queryStatus\":{\"status\":\"SUCCESS\"},\"fileStatuses\":[" + fileStatus(file, "SUCCESS") + "]}";
                }
            }
            return "{\"queryStatus\":{\"status\":\"ERROR\",\"reason\":\"no such transfer\"}}";
        }
        return "{}";
    }

    private static String fileStatus(String[] file, String transactionStatus)
    {
        return "{\"transactionStatus\":\"" + transactionStatus + "\",\"fileName\":\"" + file[1] + "\",\"driverId\":\"" + file[2]
                + "\",\"companyId\":\"" + file[3] + "\",\"guid\":\"" + file[0] + "\"}";
    }

    /** The text of each ELD data file that the driver posted to the ETS file service, by file name. */
    public synchronized Map<String, String> getEtsFiles(String driverId)
    {
        Map<String, String> files = new LinkedHashMap<>();
        for (String[] file : etsFiles)
        {
            if (driverId.equals(file[2]))
            {
                files.put(file[1], file[4]);
            }
        }
        return files;
    }

    /** The driver log email requests of the driver: recipient, comment and the log events (JSON) each. */
    public synchronized List<String[]> getLogEmails(String driverId)
    {
        List<String[]> emails = new ArrayList<>();
        for (String[] email : logEmails)
        {
            if (driverId.equals(email[0]))
            {
                emails.add(java.util.Arrays.copyOfRange(email, 1, 4));
            }
        }
        return emails;
    }

    private synchronized void logRequest(String line)
    {
        requestLog.add(line);
    }

    private static String md5(File file)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))
            {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; )
        {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }

    private static byte[] gunzip(byte[] bytes) throws IOException
    {
        return readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(bytes)));
    }

    private static byte[] gzip(byte[] bytes) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out))
        {
            zip.write(bytes);
        }
        return out.toByteArray();
    }

    /** Little-endian reader of the app's byte layout; past the end it gives zeros, as the app's. */
    static final class Reader
    {
        private final byte[] data;
        private int index;

        Reader(byte[] data)
        {
            this.data = data;
        }

        byte[] readBytes(int count)
        {
            byte[] bytes = new byte[Math.max(0, count)];
            if (count > 0 && index + count <= data.length)
            {
                System.arraycopy(data, index, bytes, 0, count);
                index += count;
            }
            return bytes;
        }

        private long number(int size)
        {
            byte[] bytes = readBytes(size);
            long value = 0;
            for (int i = size - 1; i >= 0; i--)
            {
                value = (value << 8) | (bytes[i] & 0xFF);
            }
            return value;
        }

        int readByte()
        {
            return (int) number(1);
        }

        boolean readBoolean()
        {
            return number(1) == 1;
        }

        int readShort()
        {
            return (int) number(2);
        }

        int readInt()
        {
            return (int) number(4);
        }

        long readLong()
        {
            return number(8);
        }

        String readString()
        {
            int length = readInt();
            if (length < 0 || index + length > data.length)
            {
                length = 0;
            }
            return new String(readBytes(length), StandardCharsets.UTF_8);
        }
    }

    /** Little-endian writer of the app's byte layout. */
    static final class Writer
    {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        private Writer number(long value, int size)
        {
            for (int i = 0; i < size; i++)
            {
                bytes.write((int) (value >> (8 * i)) & 0xFF);
            }
            return this;
        }

        Writer int8(int value)
        {
            return number(value, 1);
        }

        Writer bool(boolean value)
        {
            return number(value ? 1 : 0, 1);
        }

        Writer int16(int value)
        {
            return number(value, 2);
        }

        Writer int32(int value)
        {
            return number(value, 4);
        }

        Writer int64(long value)
        {
            return number(value, 8);
        }

        Writer float32(float value)
        {
            return number(Float.floatToIntBits(value), 4);
        }

        Writer string(String value)
        {
            byte[] text = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
            int32(text.length);
            return bytes(text);
        }

        Writer bytes(byte[] value)
        {
            bytes.write(value, 0, value.length);
            return this;
        }

        /** A date and time as six bytes: year - 2000, month, day, hour, minute, second. */
        Writer dateTime(Calendar time)
        {
            return int8(time.get(Calendar.YEAR) - 2000).int8(time.get(Calendar.MONTH) + 1).int8(time.get(Calendar.DAY_OF_MONTH))
                    .int8(time.get(Calendar.HOUR_OF_DAY)).int8(time.get(Calendar.MINUTE)).int8(time.get(Calendar.SECOND));
        }

        /** A nested object: its length, then its bytes. */
        Writer object(Writer value)
        {
            int32(value.length());
            return bytes(value.toBytes());
        }

        int length()
        {
            return bytes.size();
        }

        byte[] toBytes()
        {
            return bytes.toByteArray();
        }
    }
}
