// Stand-in for the page server: a small TCP server that speaks the client's real wire protocol
// (pre-login HTTP, PEP packets from the client, PUP packets to it) and serves pages read from a
// plain text file (stubs/pages.txt). Tests and the start launcher run it in-process on 127.0.0.1.
package pageserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the page server. start() binds 127.0.0.1:port and serves each connection on its
 * own thread: pre-login (answers HTTP/1.1 200 OK with a LoadId), login (lays the pages out for the
 * width the login carries), impression / segment / dictionary / glyph / payload / back-stack
 * requests, navigation notifications (a back stack per device id), text entry submissions (a result
 * page), segment actions (an answer page, pushed), reset notifications (acknowledged), pings
 * (answered), status, statistics, parameters, location, errors, logout. Every client packet adds one
 * line to received(). The public send methods make the server-initiated packets, to the newest
 * connection. main() runs it alone with a console on stdin.
 */
public class PageServer
{
	private static final String[] REQUESTS = {"PAYLOAD_REQUEST", "GLYPH_REQUEST", "DICTIONARY_REQUEST", "IMPRESSION_REQUEST",
		"SEGMENT_REQUEST", "BACKSTACK_REQUEST", "REQUEST_6", "REQUEST_7"};

	private final int port;
	private final Site site;
	private final List<String> log = new ArrayList<>();
	private final List<Conn> conns = new CopyOnWriteArrayList<>();
	private final Map<Long, Session> sessions = new HashMap<>();
	private ServerSocket server;
	private Thread acceptor;
	private volatile int loginResult = 1;
	private volatile String loginMessage;
	private volatile boolean echo;
	private volatile boolean ackResets = true, answerPings = true;
	private volatile int bandwidthTicket = -1;
	private volatile String silentFor;
	private long nextId = 1000;

	/** What the server keeps per device id: the width pages are laid out for and the back stack. */
	private static final class Session
	{
		int width = 240, current = -1, actions;
		final Deque<Integer> back = new ArrayDeque<>();
	}

	/** Reads the pages file; a malformed file throws IllegalArgumentException naming the line. */
	public PageServer(int aPort, File aPagesFile)
	{
		port = aPort;
		try
		{
			site = new Site(aPagesFile);
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public synchronized void start()
	{
		try
		{
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("cannot listen on 127.0.0.1:" + port, e);
		}
		final ServerSocket ss = server;
		acceptor = daemon(() ->
		{
			while (!ss.isClosed())
			{
				try
				{
					Conn c = new Conn(ss.accept());
					conns.add(c);
					daemon(c::run, "PageServer-conn");
				}
				catch (IOException e)
				{
					// closed by stop()
				}
			}
		}, "PageServer-" + port);
	}

	public synchronized void stop()
	{
		try
		{
			if (server != null)
			{
				server.close();
				// the port is let go only once the blocked accept has returned
				acceptor.join(5000);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// already closed
		}
		dropConnection();
	}

	/** One line per client packet, oldest first. */
	public List<String> received()
	{
		synchronized (log)
		{
			return new ArrayList<>(log);
		}
	}

	public void clearReceived()
	{
		synchronized (log)
		{
			log.clear();
		}
	}

	/** Waits up to aMillis for a received line starting with aPrefix; returns it, or null. */
	public String awaitReceived(String aPrefix, long aMillis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + aMillis;
		synchronized (log)
		{
			for (int seen = 0;; )
			{
				for (; seen < log.size(); seen++)
				{
					if (log.get(seen).startsWith(aPrefix))
					{
						return log.get(seen);
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
				{
					return null;
				}
				log.wait(left);
			}
		}
	}

	/** Login replies from now on: LOGIN_RESPONSE_* (0 fail, 1 success, 3 server message with aMessage). */
	public void setLoginReply(int aResult, String aMessage)
	{
		loginResult = aResult;
		loginMessage = aMessage;
	}

	/** Whether reset notifications are acknowledged and pings answered (both are by default). */
	public void setAnswers(boolean aAckResets, boolean aAnswerPings)
	{
		ackResets = aAckResets;
		answerPings = aAnswerPings;
	}

	/** Requests whose received() line starts with aPrefix are logged but not answered (null: all answered). */
	public void setSilent(String aPrefix)
	{
		silentFor = aPrefix;
	}

	/** The id of the page with this name (or the start page for unknown names). */
	public int pageId(String aName)
	{
		return site.startPage(aName);
	}

	public boolean sendResetCommand(int aAction)
	{
		return send(Pup.reset(false, aAction));
	}

	public boolean pushImpression(int aId, String aMessage)
	{
		return send(Pup.push(aId, aMessage));
	}

	public boolean setParameter(int aId, int aValue)
	{
		return send(Pup.parameter(true, aId, aValue));
	}

	/** Asks the client for a parameter; its answer arrives as "PARAMETER id value". */
	public boolean getParameter(int aId)
	{
		return send(Pup.parameter(false, aId, 0));
	}

	public boolean queryStatistics()
	{
		return send(Pup.statisticsQuery());
	}

	public boolean requestStatus()
	{
		return send(Pup.control(2, 0));
	}

	public boolean requestLocation()
	{
		return send(Pup.control(1, 0));
	}

	/** The client pings back with the value (its 9 bits), which is answered even when pings are not. */
	public boolean bandwidthPing(int aValue)
	{
		bandwidthTicket = aValue & 0x1FF;
		return send(Pup.control(3, aValue & 0xFFFFFFFFL));
	}

	/** Closes every open client connection (the server keeps listening). */
	public void dropConnection()
	{
		for (Conn c : conns)
		{
			c.close();
		}
	}

	private boolean send(byte[] aPacket)
	{
		for (int i = conns.size() - 1; i >= 0; i--)
		{
			Conn c = conns.get(i);
			if (!c.socket.isClosed())
			{
				return c.trySend(aPacket);
			}
		}
		return false;
	}

	private void log(String aLine)
	{
		synchronized (log)
		{
			log.add(aLine);
			log.notifyAll();
		}
		if (echo)
		{
			System.out.println("< " + aLine);
		}
	}

	private synchronized long newId()
	{
		return ++nextId;
	}

	private static Thread daemon(Runnable aJob, String aName)
	{
		Thread t = new Thread(aJob, aName);
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** One client connection: pre-login, then PEP packets until the socket closes. */
	private final class Conn
	{
		final Socket socket;
		final Bits.In in;
		final OutputStream out;
		Session session = new Session();

		Conn(Socket aSocket) throws IOException
		{
			socket = aSocket;
			socket.setTcpNoDelay(true);
			in = new Bits.In(socket.getInputStream());
			out = socket.getOutputStream();
		}

		void run()
		{
			try
			{
				preLogin();
				while (true)
				{
					packet();
					in.align();
				}
			}
			catch (IOException | RuntimeException e)
			{
				if (!(e instanceof IOException))
				{
					log("SERVER_ERROR " + e);
				}
			}
			finally
			{
				close();
				conns.remove(this);
			}
		}

		void close()
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				// nothing to do
			}
		}

		synchronized void write(byte[] aBytes) throws IOException
		{
			out.write(aBytes);
			out.flush();
		}

		boolean trySend(byte[] aBytes)
		{
			try
			{
				write(aBytes);
				return true;
			}
			catch (IOException e)
			{
				close();
				return false;
			}
		}

		private void preLogin() throws IOException
		{
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n"))
			{
				if (head.length() > 8192)
				{
					throw new IOException("no pre-login");
				}
				head.append((char)in.read());
			}
			long loadId = 0;
			for (String h : head.toString().split("\r\n"))
			{
				if (h.regionMatches(true, 0, "LoadId:", 0, 7))
				{
					try
					{
						loadId = Long.parseLong(h.substring(7).trim());
					}
					catch (NumberFormatException e)
					{
						// a fresh one below
					}
				}
			}
			loadId = loadId > 0 ? loadId : newId();
			log("PRE_LOGIN " + loadId);
			write(("HTTP/1.1 200 OK\r\nLoadId: " + loadId + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		}

		private void packet() throws IOException
		{
			int cmd = in.i(4);
			switch (cmd)
			{
				case 0:
					log("STATUS " + in.i(3));
					in.align();
					in.bits(64 * 8);
					break;
				case 1:
					boolean append = in.i(1) == 1;
					int kind = in.i(2);
					in.i(1);
					navigation(kind, in.i(16), append);
					break;
				case 2:
					login();
					break;
				case 3:
					log("LOGOUT");
					break;
				case 4:
					int reset = in.i(3);
					log("RESET_NOTIFY " + reset + " " + in.i(4));
					if (ackResets)
					{
						write(Pup.reset(true, reset));
					}
					break;
				case 5:
					request();
					break;
				case 6:
					int w = in.i(12);
					log("SIZE_CHANGED " + w + " " + in.i(12));
					if (w > 0 && w != session.width)
					{
						session.width = w;
						if (session.current >= 0)
						{
							write(Pup.push(session.current, null));
						}
					}
					break;
				case 7:
					int param = in.i(7);
					in.i(1);
					log("PARAMETER " + param + " " + in.i(17));
					break;
				case 8:
					in.i(4);
					StringBuilder stats = new StringBuilder("STATISTICS");
					for (int n = in.i(8); n > 0; n--)
					{
						stats.append(' ').append(in.i(8)).append('=').append(in.i(24));
					}
					log(stats.toString());
					break;
				case 9:
					textEntry();
					break;
				case 11:
					in.i(3);
					int ticket = in.i(9);
					in.bits(32);
					for (int n = in.i(8); n > 0; n--)
					{
						in.bits(64);
					}
					log("PING " + ticket);
					if (answerPings || ticket == bandwidthTicket)
					{
						write(Pup.control(0, ticket));
					}
					break;
				case 12:
					in.i(3);
					in.align();
					log("LOCATION " + Double.longBitsToDouble(in.bits(64)) + " " + Double.longBitsToDouble(in.bits(64)));
					break;
				case 13:
					int code = in.i(10);
					in.align();
					int msgLen = in.i(8);
					int stackLen = in.i(8);
					log("ERROR " + code + " " + in.str(msgLen) + (stackLen > 0 ? " | " + in.str(stackLen) : ""));
					break;
				case 14:
					log("LTS_RESET " + in.i(3));
					break;
				case 15:
					int state = in.i(4);
					int ordinal = in.i(16);
					int nameLen = in.i(8);
					int mimeLen = in.i(8);
					log("FILE_UPLOAD " + ordinal + " " + state + " " + in.str(nameLen) + " " + in.str(mimeLen));
					break;
				default:
					log("UNKNOWN " + cmd);
					throw new IOException("unknown packet " + cmd);
			}
		}

		private void login() throws IOException
		{
			in.bits(17);
			int w = in.i(12);
			int h = in.i(12);
			in.bits(2);
			in.align();
			long loadId = in.bits(64);
			in.bits(1 + 15 + 8);
			in.bits(64);
			int[] len = {in.i(8), in.i(16), in.i(16), in.i(16), 0, 0, 0, 0};
			in.bits(3);
			boolean reset = in.i(1) == 1;
			in.bits(1);
			in.align();
			in.bits(64);
			in.bits(64);
			in.bits(64);
			len[4] = in.i(16);
			in.bits(32);
			len[5] = in.i(16);
			len[6] = in.i(16);
			in.bits(8 + 16 + 16);
			in.bits(32);
			len[7] = in.i(16);
			String[] s = new String[8];
			for (int i = 0; i < 8; i++)
			{
				s[i] = in.str(len[i]);
			}
			long device = 0;
			try
			{
				device = Long.parseLong(s[4].trim());
			}
			catch (NumberFormatException e)
			{
				// a fresh one below
			}
			device = device > 0 ? device : newId();
			synchronized (sessions)
			{
				session = sessions.computeIfAbsent(device, k -> new Session());
			}
			if (w > 0)
			{
				session.width = w;
			}
			int start = site.startPage(s[0]);
			log("LOGIN page=" + s[0] + " width=" + w + " height=" + h + " device=" + s[4] + " loadId=" + loadId + " reset=" + reset);
			write(Pup.loginReply(loginResult, device, start, loginMessage));
		}

		private void request() throws IOException
		{
			int type = in.i(3);
			in.i(1);
			int[] ids = new int[in.i(8)];
			StringBuilder line = new StringBuilder(REQUESTS[type]);
			for (int i = 0; i < ids.length; i++)
			{
				ids[i] = in.i(16);
				line.append(' ').append(ids[i]);
			}
			log(line.toString());
			String silent = silentFor;
			if (silent != null && line.toString().startsWith(silent))
			{
				return;
			}
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			for (int id : ids)
			{
				switch (type)
				{
					case 0:
						List<byte[]> p = site.payload(id);
						if (p != null)
						{
							p.forEach(bo::writeBytes);
						}
						break;
					case 1:
						bo.writeBytes(site.glyph(id));
						break;
					case 2:
						byte[] d = site.dictionary(id);
						bo.writeBytes(d == null ? new byte[0] : d);
						break;
					case 3:
						Site.Built b = site.impression(session.width, id);
						bo.writeBytes(b.bytes);
						if (b.audio >= 0)
						{
							site.payload(b.audio).forEach(bo::writeBytes);
						}
						break;
					case 4:
						byte[] seg = site.segment(id);
						bo.writeBytes(seg == null ? new byte[0] : seg);
						break;
					case 5:
						List<Integer> stack = new ArrayList<>();
						synchronized (session)
						{
							for (Iterator<Integer> it = session.back.descendingIterator(); it.hasNext(); )
							{
								stack.add(it.next());
							}
						}
						bo.writeBytes(Pup.backStack(Math.max(session.current, 0), stack.subList(Math.max(0, stack.size() - 15), stack.size())));
						break;
					default:
						break;
				}
			}
			write(bo.toByteArray());
		}

		private void navigation(int aKind, int aId, boolean aAppend) throws IOException
		{
			if (aKind == 1)
			{
				log("SEGMENT_ACTION " + aId);
				String label = site.actions.getOrDefault(aId, "segment " + aId);
				label = label.length() > 60 ? label.substring(0, 60) : label;
				int page = site.dynamic(session.width, "Action received", "text", "The server got your action \"" + label + "\" (segment "
					+ aId + "), action number " + ++session.actions + ".", "link", site.home() + " Start page");
				write(Pup.push(page, "Action received: " + label));
				return;
			}
			if (aKind != 0)
			{
				log("POPUP_NOTIFY " + aId);
				return;
			}
			log("NAV_NOTIFY " + aId + " " + (aAppend ? 1 : 0));
			if (site.forms.containsKey(aId))
			{
				return; // a form covers the current page, which stays current
			}
			synchronized (session)
			{
				Deque<Integer> back = session.back;
				if (!back.isEmpty() && back.peek() == aId)
				{
					back.pop();
				}
				else if (session.current >= 0 && session.current != aId)
				{
					back.push(session.current);
					if (back.size() > 50)
					{
						back.removeLast();
					}
				}
				session.current = aId;
			}
		}

		/** Action: a result page built from the values is pushed; otherwise (cancel) the client keeps its page. */
		private void textEntry() throws IOException
		{
			// the flag bit marks a cancellation
			boolean action = in.i(1) == 0;
			String[] v = new String[in.i(3)];
			int form = in.i(16);
			in.bits(4 * v.length);
			in.align();
			int[] len = new int[v.length];
			for (int i = 0; i < v.length; i++)
			{
				len[i] = in.i(16);
			}
			for (int i = 0; i < v.length; i++)
			{
				v[i] = in.str(len[i]);
			}
			log("TEXT_ENTRY " + form + (action ? " action " : " cancel ") + Arrays.toString(v));
			if (!action)
			{
				return;
			}
			String[] names = site.forms.getOrDefault(form, new String[0]);
			String[] lines = new String[v.length * 2 + 2];
			for (int i = 0; i < v.length; i++)
			{
				String n = i < names.length ? names[i] : "Field " + (i + 1);
				boolean secure = n.startsWith("*");
				lines[2 * i] = "text";
				lines[2 * i + 1] = n.substring(secure ? 1 : 0) + ": " + (v[i].isEmpty() ? "(empty)" : secure ? "*".repeat(v[i].length()) : v[i]);
			}
			lines[lines.length - 2] = "link";
			lines[lines.length - 1] = site.home() + " Start page";
			write(Pup.push(site.dynamic(session.width, "Form received", lines), null));
		}
	}

	/**
	 * Runs one console command (reset <action> | push <id> [message] | set <id> <value> | get <id> |
	 * stats | status | location | bwping <value> | drop | log) and returns the console's answer.
	 */
	public String command(String aLine)
	{
		String[] w = aLine.trim().split("\\s+", 3);
		try
		{
			boolean sent = true;
			switch (w[0])
			{
				case "reset":
					sent = sendResetCommand(Integer.parseInt(w[1]));
					break;
				case "push":
					sent = pushImpression(Integer.parseInt(w[1]), w.length > 2 ? w[2] : null);
					break;
				case "set":
					sent = setParameter(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
					break;
				case "get":
					sent = getParameter(Integer.parseInt(w[1]));
					break;
				case "stats":
					sent = queryStatistics();
					break;
				case "status":
					sent = requestStatus();
					break;
				case "location":
					sent = requestLocation();
					break;
				case "bwping":
					sent = bandwidthPing(Integer.parseInt(w[1]));
					break;
				case "drop":
					dropConnection();
					break;
				case "log":
					return String.join(System.lineSeparator(), received());
				default:
					return "? unknown command";
			}
			return sent ? "ok" : "no client connected";
		}
		catch (RuntimeException e)
		{
			return "? " + e;
		}
	}

	/** Runs the server alone: PageServer [port [pages file]], commands on stdin. */
	public static void main(String[] aArgs) throws IOException
	{
		int port = aArgs.length > 0 ? Integer.parseInt(aArgs[0]) : 7001;
		PageServer s = new PageServer(port, new File(aArgs.length > 1 ? aArgs[1] : "stubs/pages.txt"));
		s.echo = true;
		s.start();
		System.out.println("Stand-in page server on 127.0.0.1:" + port + ". Commands: reset <action> | push <id> [message] | set <id> <value>"
			+ " | get <id> | stats | status | location | bwping <value> | drop | log | quit");
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = r.readLine()) != null && !line.trim().equals("quit"); )
		{
			System.out.println(s.command(line));
		}
		s.stop();
	}
}
