/*
 * Shows a login window that takes an email address and password, checks them locally, then signs
 * in over IMAPS on a background thread. On success it hands itself to MainFrame and closes. The
 * constructor places every component by absolute coordinates and ends with init, which fills the
 * fields from a saved credentials file and hides the progress label. Pressing the login button or
 * Enter in the password field starts two threads: LogIn shows the animated progress label, and
 * Auth connects, fills store and foldersName, may save the credentials, and re-enables the button
 * on failure. The user, pass, store and foldersName fields are shared between these threads and
 * MainFrame.
 */
import java.awt.Color;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class LogInFrame extends JFrame
{
	private JPanel contentPane;
	private JTextField userName;
	/**
	 * Disabled while a sign-in attempt runs; the Enter handler checks isEnabled, so no second
	 * attempt starts until Auth re-enables it on failure.
	 */
	JButton logInButton;
	/**
	 * Animated progress label: hidden by init, shown by LogIn, and hidden again when Auth fails.
	 */
	JLabel pb;
	JCheckBox credentialsCB;
	JButton buy;
	/**
	 * Full folder names from the IMAP default folder, rebuilt from empty on each Auth run before
	 * MainFrame is created.
	 */
	ArrayList<String> foldersName;

	/**
	 * Runs during field initialisation, before the constructor body, so every handler added in the
	 * constructor already has a logger.
	 */
	Logger logger = logFile();
	String dialogTitle="Mailvault Yahoo Backup Tool";
	/**
	 * user and pass are copied from the fields at submit time and read by Auth; store is not
	 * closed by Auth, so it stays connected after a successful login.
	 */
	String user;
	String pass;
	Store store;
	LogIn logInThread;
	Auth authThread;
	/**
	 * When false, the buy button stays visible and confirming the close opens the product page
	 * before exiting.
	 */
	boolean paid;
	private JPasswordField password;
	/**
	 * Sets the platform look and feel, silently keeping the default if it can't be loaded. Then,
	 * on the event thread, shows the trial notice and opens an unpaid LogInFrame centred on
	 * screen.
	 */
	public static void  main(String args[])
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e1)
		{
		}
		
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					JOptionPane.showMessageDialog(null,"Mailvault Yahoo Backup Tool will save only 50 mails in trial version"+
						System.lineSeparator()+"Purchase licensed edition for saving all data. ","Mailvault Yahoo Backup Tool",
						JOptionPane.INFORMATION_MESSAGE,new ImageIcon(MainFrame.class.getResource("/information.png")));

					LogInFrame frame=new LogInFrame(false);
					frame.setLocationRelativeTo(null);
					frame.setVisible(true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	public LogInFrame(boolean isPaid)
	{
		paid=isPaid;
		// Closing goes through this listener because the default close operation below does
		// nothing. Only a Yes answer exits. An unpaid copy first opens the product page, and a
		// browser failure is only logged, so the exit still happens.
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent event)
			{
				String warn= "Do you want to close the application?";
				int ans=JOptionPane.showConfirmDialog(LogInFrame.this, warn,dialogTitle, JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE,new ImageIcon(MainFrame.class.getResource("/about-icon.png")));
				if (ans==JOptionPane.YES_OPTION)
				{
					if (!paid)
					{
						try
						{
							Desktop.getDesktop().browse(new URI("https://www.product-site.example/yahoo-backup.php"));
						}
						catch (IOException ex)
						{
							logger.warning(ex.getMessage());
						}
						catch (URISyntaxException ex)
						{
							logger.warning(ex.getMessage());
						}
					}
					System.exit(0);
				}
			}
		});
		setResizable(false);
		setTitle("V19.0");
		setIconImage(Toolkit.getDefaultToolkit().getImage(ActivationFrame.class.getResource("/main.png")));
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setBounds(100, 100, 676, 552);
		contentPane = new JPanel();
		contentPane.setBackground(Color.WHITE);
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// With a null layout each component is placed by setBounds in pixels, so moving one means
		// changing its numbers by hand; the frame is 676 by 552 and not resizable.
		contentPane.setLayout(null);
		//buy btn
		buy = new JButton("");
		buy.setContentAreaFilled(false);
		buy.setBorderPainted(false);
		buy.setFocusPainted(false);
		buy.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					Desktop.getDesktop().browse(new URI("https://www.product-site.example/buynow/mac-yahoo-backup.php"));
				}
				catch (IOException ex)
				{
					logger.warning(ex.getMessage());
				}
				catch (URISyntaxException ex)
				{
					logger.warning(ex.getMessage());
				}
			}
		});
		buy.setIcon(new ImageIcon(LogInFrame.class.getResource("/buy-btn.png")));
		// Icon-only button; entering swaps in the hover image and leaving restores the normal one,
		// the same pattern used for help, about and login.
		buy.addMouseListener(new MouseAdapter()
		{
			public void mouseEntered(MouseEvent e)
			{
				buy.setIcon(new ImageIcon(LogInFrame.class.getResource("/buy-hvr-btn.png")));
			}

			public void mouseExited(MouseEvent e)
			{
				buy.setIcon(new ImageIcon(LogInFrame.class.getResource("/buy-btn.png")));
			}
		});
		// The three toolbar buttons sit 40 px apart, at x = 560, 600 and 640, on the 45 px top
		// bar.
		buy.setBounds(560, 8, 30, 29);
		contentPane.add(buy);
		//help btn
		JButton help = new JButton("");
		help.setContentAreaFilled(false);
		help.setBorderPainted(false);
		help.setFocusPainted(false);
		help.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					Desktop.getDesktop().browse(new URI("https://www.product-site.example/software-guide/backup-yahoo-mail.html"));
				}
				catch (IOException ex)
				{
					logger.warning(ex.getMessage());
				}
				catch (URISyntaxException ex)
				{
					logger.warning(ex.getMessage());
				}
			}
		});
		help.setIcon(new ImageIcon(LogInFrame.class.getResource("/help-btn.png")));
		help.addMouseListener(new MouseAdapter()
		{
			public void mouseEntered(MouseEvent e)
			{
				help.setIcon(new ImageIcon(LogInFrame.class.getResource("/help-hvr-btn.png")));
			}

			public void mouseExited(MouseEvent e)
			{
				help.setIcon(new ImageIcon(LogInFrame.class.getResource("/help-btn.png")));
			}
		});
		help.setBounds(600, 8, 30, 29);
		contentPane.add(help);
		//about btn
		JButton about = new JButton("");
		about.setContentAreaFilled(false);
		about.setBorderPainted(false);
		about.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				AboutDialog ad=new AboutDialog(LogInFrame.this,true);
				ad.setLocationRelativeTo(LogInFrame.this);
				ad.setVisible(true);
			}
		});
		about.setFocusPainted(false);
		about.setIcon(new ImageIcon(LogInFrame.class.getResource("/about-btn.png")));
		about.addMouseListener(new MouseAdapter()
		{
			public void mouseEntered(MouseEvent e)
			{
				about.setIcon(new ImageIcon(LogInFrame.class.getResource("/about-hvr-btn.png")));
			}

			public void mouseExited(MouseEvent e)
			{
				about.setIcon(new ImageIcon(LogInFrame.class.getResource("/about-btn.png")));
			}
		});
		about.setBounds(640, 8, 30, 29);
		contentPane.add(about);
		//sidebar
		JLabel side = new JLabel("");
		// A resource name without a leading slash is looked up relative to LogInFrame's package;
		// one with a slash is looked up from the classpath root.
		side.setIcon(new ImageIcon(LogInFrame.class.getResource("sidebar.png")));
		side.setBounds(0, 45, 322, 485);
		contentPane.add(side);
		JLabel top = new JLabel("");
		top.setIcon(new ImageIcon(LogInFrame.class.getResource("topbar(676x45).png")));
		top.setBounds(0, 0, 676, 45);
		// In Swing, components added earlier are drawn above those added later, so the buy, help
		// and about buttons added before this top bar image stay visible over it.
		contentPane.add(top);
		//login panel
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(null,"",TitledBorder.LEADING,TitledBorder.TOP,null,null));
		panel.setBackground(Color.WHITE);
		panel.setBounds(344, 135, 322, 271);
		contentPane.add(panel);
		panel.setLayout(null);

		JLabel lblEmailId = new JLabel("Email ID");
		lblEmailId.setBounds(130, 23, 68, 20);
		panel.add(lblEmailId);
		lblEmailId.setFont(new Font("Calibri", Font.BOLD, 16));
		userName = new JTextField();
		userName.setHorizontalAlignment(SwingConstants.CENTER);
		userName.setFont(new Font("Calibri", Font.PLAIN, 14));
		userName.setBounds(10, 53, 302, 32);
		panel.add(userName);
		userName.setColumns(10);
		JLabel lblPassword = new JLabel("Password");
		lblPassword.setBounds(127, 94, 79, 20);
		panel.add(lblPassword);
		lblPassword.setFont(new Font("Calibri", Font.BOLD, 16));
		credentialsCB = new JCheckBox("Remeber Credentials");
		credentialsCB.setFocusPainted(false);
		credentialsCB.setFont(new Font("Calibri", Font.PLAIN, 15));
		credentialsCB.setBounds(90, 166, 179, 24);
		panel.add(credentialsCB);
		credentialsCB.setBackground(Color.WHITE);
		logInButton = new JButton("");
		logInButton.setBorderPainted(false);
		logInButton.setContentAreaFilled(false);
		logInButton.setFocusPainted(false);
		logInButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				user=userName.getText();
				pass=password.getText();
				String emailRegex="^[a-zA-Z0-9_+&*-]+(?:\\." + "[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-z" + "A-Z]{2,7}$";
				Pattern pat=Pattern.compile(emailRegex);
				// Empty fields are checked first, so an empty email gets the fill-all message
				// rather than the invalid-address one.
				if (user.equals("") || pass.equals(""))
				{
					JOptionPane.showMessageDialog(LogInFrame.this, "Please fill all the fields",dialogTitle,JOptionPane.INFORMATION_MESSAGE,
						new ImageIcon(MainFrame.class.getResource("/information.png")));
				}
				else if (!pat.matcher(userName.getText()).matches())
				{
					JOptionPane.showMessageDialog(LogInFrame.this,"Please enter a valid email address",dialogTitle,JOptionPane.INFORMATION_MESSAGE,
						new ImageIcon(MainFrame.class.getResource("/information.png")));
				}
				else
				{
					// New thread objects are made on every attempt because a Thread can be started
					// only once; the button is disabled right after so a second attempt can't
					// start while this one runs.
					logInThread=new LogIn();
					authThread=new Auth();
					authThread.start();
					logInThread.start();
					logInButton.setEnabled(false);
				}
			}
		});
		logInButton.addMouseListener(new MouseAdapter()
		{
			public void mouseEntered(MouseEvent evt)
			{
				logInButton.setIcon(new ImageIcon(LogInFrame.class.getResource("login-hvr.png")));
			}

			public void mouseExited(MouseEvent e)
			{
				logInButton.setIcon(new ImageIcon(LogInFrame.class.getResource("login-btn.png")));
			}
		});
		logInButton.setIcon(new ImageIcon(LogInFrame.class.getResource("login-btn.png")));
		logInButton.setBounds(130, 203, 73, 30);
		panel.add(logInButton);
		pb = new JLabel("");
		pb.setIcon(new ImageIcon(LogInFrame.class.getResource("pb.gif")));
		pb.setBounds(85, 203, 30, 30);
		panel.add(pb);
		password = new JPasswordField();
		password.setHorizontalAlignment(SwingConstants.CENTER);
		password.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent evt)
			{
				// Repeats the button's checks and start sequence for the Enter key; the isEnabled
				// test ignores Enter while an attempt is already running.
				if (evt.getKeyCode() == KeyEvent.VK_ENTER && logInButton.isEnabled())
				{
					user=userName.getText();
					pass=password.getText();

					String emailRegex = "^[a-zA-Z0-9_+&*-]+(?:\\." + "[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-z" + "A-Z]{2,7}$"; 
					Pattern pat = Pattern.compile(emailRegex);
					if (user.equals("") || pass.equals(""))
					{
						JOptionPane.showMessageDialog(LogInFrame.this,"PLease fill all fields",dialogTitle, JOptionPane.INFORMATION_MESSAGE,
							new ImageIcon(MainFrame.class.getResource("/information.png")));
					}
					else if (!pat.matcher(userName.getText()).matches())
					{
						JOptionPane.showMessageDialog(LogInFrame.this, "PLease enter a valid email address",dialogTitle, JOptionPane.INFORMATION_MESSAGE,
							new ImageIcon(MainFrame.class.getResource("/information.png")));
					}
					else
					{
						logInThread=new LogIn();
						authThread=new Auth();
						authThread.start();
						logInThread.start();
						logInButton.setEnabled(false);
					}
				}
			}
		});
		password.setFont(new Font("Calibri", Font.PLAIN, 14));
		password.setBounds(10, 125, 302, 32);
		panel.add(password);

		JLabel logo = new JLabel("");
		logo.setIcon(new ImageIcon(LogInFrame.class.getResource("sysinfo-logo.png")));
		logo.setBounds(385, 63, 237, 53);
		contentPane.add(logo);

		JLabel yahoo = new JLabel("");
		yahoo.setIcon(new ImageIcon(LogInFrame.class.getResource("yahoo.png")));
		yahoo.setBounds(414, 433, 185, 70);
		contentPane.add(yahoo);
		
		// Must come last, since init reads and changes buy, pb, userName, password and
		// credentialsCB, which exist only after the code above.
		init();
	}
	/**
	 * Hides buy for paid copies, then reads user.txt from the per-user folder: APPDATA on Windows,
	 * Library/Application Support elsewhere. Line one holds the Base64 email and line two the
	 * Base64 password, in the layout Auth writes. On success the fields are filled and the
	 * checkbox is ticked; any failure to read or decode leaves the fields empty. The progress
	 * label is hidden whatever happens.
	 */
	public void init()
	{
		if (paid)
		{
			buy.setVisible(false);
		}
		try
		{
			FileReader fr;
			if (System.getProperty("os.name").toLowerCase().contains("windows"))
			{
				fr = new FileReader(System.getenv("APPDATA") + File.separator+dialogTitle+ File.separator + "user.txt");
			}
			else
			{
				fr=new FileReader(new File(System.getProperty("user.home")+File.separator+"Library"+File.separator+"Application Support"+File.separator+dialogTitle+File.separator+"user.txt"));
			}
			// Try-with-resources closes the reader, and the FileReader under it, even when
			// decoding throws.
			try (BufferedReader reader = new BufferedReader(fr))
			{
				// Decoded with the platform default charset, matching the getBytes calls Auth uses
				// when writing.
				String DecUser=new String(Base64.getDecoder().decode(reader.readLine()));
				String DecPass=new String(Base64.getDecoder().decode(reader.readLine()));
				userName.setText(DecUser);
				password.setText(DecPass);
				credentialsCB.setSelected(true);
			}
		}
		catch (FileNotFoundException e){}
		catch (IOException e){}
		// an empty, short or damaged file holds no credentials
		catch (NullPointerException | IllegalArgumentException e){}
		pb.setVisible(false);
	}
	/**
	 * Only makes the progress label visible; it does no sign-in work.
	 */
	class LogIn extends Thread
	{
		public LogIn(){}
		public void run()
		{
			pb.setVisible(true);
		}
	}
	/**
	 * Does the sign-in. On success it collects the folder names, opens MainFrame, saves the
	 * credentials if asked, then disposes this frame. A MessagingException counts as bad
	 * credentials if a test connection to a public host succeeds within 3 seconds, and as no
	 * connection otherwise. Any other exception shows a generic error and is logged. Both failure
	 * paths re-enable the button and hide the progress label.
	 */
	class Auth extends Thread
	{
		public void run()
		{
			foldersName = new ArrayList<String>();
			// These are the JVM-wide system properties, so setting the store protocol here changes
			// it for the whole process.
			Properties props = System.getProperties();
			props.setProperty("mail.store.protocol", "imaps");
			try
			{
				Session session = Session.getInstance(props, null);
				store = session.getStore("imaps");
				// Uses the values captured at submit time and throws MessagingException when the
				// server rejects the login or can't be reached.
				store.connect("imap.mail.yahoo.com", user, pass);
				System.out.println(store);
				// The pattern * lists folders at every level below the root; toString gives each
				// folder's full name.
				Folder[] fols = store.getDefaultFolder().list("*");
				for (int i = 0; i < fols.length; i++)
				{
					foldersName.add(fols[i].toString());
				}
				// Created only after foldersName is complete, since MainFrame receives this frame
				// and with it the shared fields.
				MainFrame mf=new MainFrame(LogInFrame.this);
				mf.setLocationRelativeTo(null);
				mf.setVisible(true);
				if (credentialsCB.isSelected())
				{
					try
					{
						File folder;
						if(System.getProperty("os.name").toLowerCase().contains("windows"))
						{
							folder = new File(System.getenv("APPDATA") + File.separator + dialogTitle);
							// mkdirs does nothing if the folder already exists; its result is
							// ignored, so a failure surfaces as an IOException from createNewFile
							// below.
							folder.mkdirs();
						}
						else
						{
							folder=new File(System.getProperty("user.home")+File.separator+"Library"+File.separator+"Application Support"+File.separator+dialogTitle);
							folder.mkdirs();
						}
						File saved=new File(folder.getAbsolutePath()+File.separator+"user.txt");
						// createNewFile leaves an existing file alone, and the stream below
						// truncates it, so only the latest credentials are kept.
						saved.createNewFile();
						// the password can be read back from the file: only its owner may read it
						saved.setReadable(false, false);
						saved.setReadable(true, true);
						try (FileOutputStream fout=new FileOutputStream(saved))
						{
							// The email's Base64, a line separator, then the password's Base64:
							// the two-line layout init reads back. Base64 output contains no line
							// breaks, so each value stays on one line.
							fout.write(Base64.getEncoder().encode(user.getBytes()));
							fout.write(System.lineSeparator().getBytes());
							fout.write(Base64.getEncoder().encode(pass.getBytes()));
						}
					}
					catch (FileNotFoundException ex)
					{
						logger.warning(ex.getMessage());
					}
					catch (IOException ex)
					{
						logger.warning(ex.getMessage());
					}
					
				}
				// Closes the login window only after MainFrame is visible and the optional save
				// has finished.
				dispose();
			}
			catch (MessagingException ex)
			{
				System.out.println(ex.getMessage());
				// The socket is used only for the reachability test and is closed by the try
				// block.
				try (Socket sock=new Socket())
				{
					// Restored before the test, so the user can retry whatever the test finds.
					logInButton.setEnabled(true);
					pb.setVisible(false);
					// a reachable public host means the login failed on the credentials, not the connection
					InetSocketAddress add=new InetSocketAddress("www.google.com", 80);
					// Waits at most 3000 ms; a timeout or unresolved host falls through to the
					// no-connection message below.
					sock.connect(add,3000);
					JOptionPane.showMessageDialog(null, "Invalid Credentials"+System.lineSeparator()+
						"Please enter valid email address and"+" its password", dialogTitle, JOptionPane.INFORMATION_MESSAGE,
						new ImageIcon(MainFrame.class.getResource("/information.png")));
				}
				catch(Exception e)
				{
					JOptionPane.showMessageDialog(null, "Please Establish Internet Connection", dialogTitle,JOptionPane.INFORMATION_MESSAGE,
						new ImageIcon(MainFrame.class.getResource("/information.png")));
				}
			}
			catch (Exception ex)
			{
				logInButton.setEnabled(true);
				pb.setVisible(false);
				JOptionPane.showMessageDialog(null,"Authentication Error",dialogTitle,JOptionPane.INFORMATION_MESSAGE,
					new ImageIcon(MainFrame.class.getResource("/information.png")));
				logger.warning(ex.getMessage());
			}
		}
	}
	/**
	 * Attaches a handler that writes to Documents/YahooBackup.log under the home folder to the
	 * logger named MyLog. If the file can't be opened, the stack trace is printed and the logger
	 * is returned without the handler. Logger.getLogger returns the same named logger every time,
	 * so each LogInFrame created attaches one more handler to it.
	 */
	public Logger logFile()
	{
		Logger logger=Logger.getLogger("MyLog");
		FileHandler fh;
		try
		{
			fh=new FileHandler(System.getProperty("user.home")+File.separator+"Documents"+File.separator+"YahooBackup.log");
			logger.addHandler(fh);
			SimpleFormatter formatter=new SimpleFormatter();
			fh.setFormatter(formatter);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return logger;
	}
}
