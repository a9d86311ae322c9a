/*
 * Builds a Swing window that drives a contactless card reader through one Clscrfl instance. Its
 * tabs open a USB interface, list cards found by a background search, query the reader, and read
 * or write card blocks. The constructor creates the Clscrfl, starts a TaskAutosearch thread that
 * shares it, and then builds the widgets. That thread reaches the window through the static
 * mainWindow reference to store the last UID and refill the card list. Each button handler calls
 * one Clscrfl method on the event dispatch thread and writes "OK" or the exception's full message
 * into the status label.
 */
package ru.ixleria.clescar;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;

import ru.ixleria.clscrfl.Clscrfl;
import ru.ixleria.clscrfl.Clscrfl.ClscrflException;

public class CLESCAR {

	private JFrame frame;
	/**
	 * The same instance is handed to TaskAutosearch, so the GUI handlers and the search thread
	 * both use one reader object.
	 */
	private Clscrfl clscrfl = null; 
	/**
	 * Set only after OpenUSB succeeds, and cleared on Close; it decides which branch
	 * onInterfaceClicked takes.
	 */
	private boolean isOpened = false;
	private TaskAutosearch taskAutosearch;
	private Thread threadAutosearch;
	
	private JButton btnOpen;
	private JComboBox cbInterface;
	private JLabel lblResult;
	private JList listCards;
	private DefaultListModel listCardsModel;	
	/**
	 * Assigned in main so TaskAutosearch can reach lastUID and the card-list methods without being
	 * given a reference.
	 */
	public static CLESCAR mainWindow;
	/**
	 * Written by the search thread and read by the authenticate handlers; it is null until a card
	 * has been activated.
	 */
	public byte[] lastUID = null; //адрес последней найденной карты
	private JLabel lblVersion;
	private JLabel lblSerial;
	private JTextField txtKeyA;
	private JTextField txtKeyB;
	private JTextField textData;
	private JSpinner spinnerRecord;
	private JSpinner spinnerSector;
	private JSpinner spinnerBlock;

	public static void main(String[] args) {		
		
		// The window is built on the event dispatch thread, and mainWindow is assigned before the
		// frame becomes visible.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					CLESCAR window = new CLESCAR();
					mainWindow = window;
					window.frame.setVisible(true);	
				} catch (Exception e) {
					e.printStackTrace();	
				}
			}
		});	
		
	}
	
	public CLESCAR() {
		
		// A failure to create Clscrfl is only printed, so construction continues and the window
		// still opens.
		try {				
			clscrfl = new Clscrfl();
			clscrfl.setVerboseOutput(true);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The thread starts at once but idles, because TaskAutosearch begins paused and only polls
		// its flags every 100 ms until resumed.
		taskAutosearch = new TaskAutosearch(clscrfl);
		threadAutosearch = new Thread(taskAutosearch);	
		threadAutosearch.start();		
		initialize();
	}
	
	private void initialize() {
		frame = new JFrame();		
		// Closing sets the task's exit flag, so the search loop returns as EXIT_ON_CLOSE ends the
		// program.
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {				
				onWindowClosing();
			}
		});
		frame.setBounds(100, 100, 450, 300);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		frame.getContentPane().add(tabbedPane, BorderLayout.CENTER);
		
		JPanel panelInterface = new JPanel();
		tabbedPane.addTab("Interface", null, panelInterface, null);
		// With a null layout, each component on this panel is placed only by its setBounds call.
		panelInterface.setLayout(null);
		
		JLabel lblInterface = new JLabel("Interface:");
		lblInterface.setBounds(12, 12, 70, 15);
		panelInterface.add(lblInterface);
		
		// The combo box is disabled and nothing changes its selection, so it stays at index 0 and
		// Open always passes 0 to OpenUSB.
		cbInterface = new JComboBox();
		cbInterface.setEnabled(false);
		cbInterface.setModel(new DefaultComboBoxModel(new String[] {
				"USB0", "USB1", "USB2"
				}));
		cbInterface.setBounds(100, 7, 96, 24);
		panelInterface.add(cbInterface);
		
		btnOpen = new JButton("Open");
		btnOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onInterfaceClicked();
			}
		});
		btnOpen.setBounds(208, 7, 96, 25);
		panelInterface.add(btnOpen);
		
		JPanel panelAutosearch = new JPanel();
		// Showing this tab resumes the search and leaving it pauses the search, so the reader is
		// polled only while the list is on screen.
		panelAutosearch.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				onAutosearchToggled(true);
			}
			@Override
			public void componentHidden(ComponentEvent e) {
				onAutosearchToggled(false);
			}
		});
		tabbedPane.addTab("Autosearch", null, panelAutosearch, null);
		
		listCardsModel = new DefaultListModel();		
		listCards = new JList(listCardsModel);
		panelAutosearch.add(listCards);
		
		JPanel panelReader = new JPanel();
		tabbedPane.addTab("Reader", null, panelReader, null);
		panelReader.setLayout(null);
		
		lblVersion = new JLabel("XXXXXXXXXXXX");
		lblVersion.setBounds(161, 12, 120, 15);
		panelReader.add(lblVersion);
		
		JButton btnGetVersion = new JButton("Get Version:");
		btnGetVersion.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onGetVersion();
			}
		});
		btnGetVersion.setBounds(12, 12, 131, 25);
		panelReader.add(btnGetVersion);
		
		JButton btnGetSerial = new JButton("Get Serial");
		btnGetSerial.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onGetSerial();
			}
		});
		btnGetSerial.setBounds(12, 44, 131, 25);
		panelReader.add(btnGetSerial);
		
		lblSerial = new JLabel("XXXXXXXX");
		lblSerial.setBounds(161, 49, 108, 15);
		panelReader.add(lblSerial);
		
		JButton btnBeep = new JButton("Beep");
		btnBeep.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onBeep();
			}
		});
		btnBeep.setBounds(12, 77, 131, 25);
		panelReader.add(btnBeep);
		
		JPanel panelMifareClassic = new JPanel();
		tabbedPane.addTab("Mifare Classic", null, panelMifareClassic, null);
		panelMifareClassic.setLayout(null);
		
		JLabel lblSector = new JLabel("Sector");
		lblSector.setBounds(12, 9, 70, 15);
		panelMifareClassic.add(lblSector);
		
		spinnerSector = new JSpinner();
		// The minimum is 0 with no maximum; the handlers cast the spinner's value straight to int.
		spinnerSector.setModel(new SpinnerNumberModel(0, 0, null, 1));
		spinnerSector.setBounds(76, 7, 45, 20);
		panelMifareClassic.add(spinnerSector);
		
		JLabel lblKeyA = new JLabel("Key A");
		lblKeyA.setBounds(155, 9, 53, 15);
		panelMifareClassic.add(lblKeyA);
		
		txtKeyA = new JTextField();
		// This default text goes through Clscrfl.hexToBytes only when Load Keys is pressed.
		txtKeyA.setText("FFFFFFFFFFFF");
		txtKeyA.setBounds(197, 7, 104, 19);
		panelMifareClassic.add(txtKeyA);
		txtKeyA.setColumns(10);
		
		JLabel lblKeyB = new JLabel("Key B");
		lblKeyB.setBounds(155, 36, 45, 15);
		panelMifareClassic.add(lblKeyB);
		
		txtKeyB = new JTextField();
		txtKeyB.setText("FFFFFFFFFFFF");
		txtKeyB.setBounds(197, 36, 104, 19);
		panelMifareClassic.add(txtKeyB);
		txtKeyB.setColumns(10);
		
		JButton btnAuthenticateA = new JButton("Authenticate A");
		btnAuthenticateA.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onAuthenticateA();
			}
		});
		btnAuthenticateA.setBounds(12, 31, 139, 25);
		panelMifareClassic.add(btnAuthenticateA);
		
		JButton btnAuthenticateB = new JButton("Authenticate B");
		btnAuthenticateB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onAuthenticateB();
			}
		});
		btnAuthenticateB.setBounds(12, 62, 139, 25);
		panelMifareClassic.add(btnAuthenticateB);
		
		JLabel lblBlock = new JLabel("Block");
		lblBlock.setBounds(12, 94, 70, 15);
		panelMifareClassic.add(lblBlock);
		
		spinnerBlock = new JSpinner();
		spinnerBlock.setModel(new SpinnerNumberModel(0, 0, null, 1));
		spinnerBlock.setBounds(76, 92, 45, 20);
		panelMifareClassic.add(spinnerBlock);
		
		JButton btnReadBlock = new JButton("Read Block");
		btnReadBlock.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onReadBlock();
			}
		});
		btnReadBlock.setBounds(136, 89, 117, 25);
		panelMifareClassic.add(btnReadBlock);
		
		JButton btnWriteBlock = new JButton("Write Block");
		btnWriteBlock.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onWriteBlock();
			}
		});
		btnWriteBlock.setBounds(265, 89, 117, 25);
		panelMifareClassic.add(btnWriteBlock);
		
		JLabel lblBlockData = new JLabel("Block data:");
		lblBlockData.setBounds(12, 121, 93, 15);
		panelMifareClassic.add(lblBlockData);
		
		textData = new JTextField();
		// Read Block replaces this text with the block it read, and Write Block sends whatever
		// text is here.
		textData.setText("00000000000000000000000000000000");
		textData.setBounds(105, 124, 297, 19);
		panelMifareClassic.add(textData);
		textData.setColumns(10);
		
		JButton btnLoadKeys = new JButton("Load Keys");
		btnLoadKeys.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onLoadKeys();
			}
		});
		btnLoadKeys.setBounds(313, 33, 120, 20);
		panelMifareClassic.add(btnLoadKeys);
		
		JLabel lblRecord = new JLabel("Record");
		lblRecord.setBounds(313, 6, 70, 15);
		panelMifareClassic.add(lblRecord);
		
		spinnerRecord = new JSpinner();
		// The same record number goes to both the key-load calls and the authenticate calls, which
		// ties authentication to the keys loaded under that number.
		spinnerRecord.setModel(new SpinnerNumberModel(0, 0, null, 1));
		spinnerRecord.setBounds(373, 7, 45, 20);
		panelMifareClassic.add(spinnerRecord);
		
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		frame.getContentPane().add(toolBar, BorderLayout.SOUTH);
		
		JLabel lblLastResult = new JLabel("Last result:");
		toolBar.add(lblLastResult);
		
		// Every handler except Beep overwrites this label with OK or the exception's full message.
		lblResult = new JLabel("OK");
		toolBar.add(lblResult);
	}

	protected void onBeep() {
		try {
			// A beep failure is only printed; the status label is left unchanged.
			clscrfl.beep(1);
		} catch (ClscrflException e) {		
			e.printStackTrace();
		}		
	}

	/**
	 * Key A and key B are loaded in two independent tries, so the label shows only the second
	 * outcome. For example, a failed A followed by a successful B leaves "OK".
	 */
	protected void onLoadKeys() {
		try {
			byte[] keyA = Clscrfl.hexToBytes(txtKeyA.getText());
			clscrfl.mifareClassicLoadKeyA((int)spinnerRecord.getValue(), keyA);
			lblResult.setText("OK");
		} catch (ClscrflException e) {			
			lblResult.setText(e.getFullMessage());
		}
		
		try {
			byte[] keyB = Clscrfl.hexToBytes(txtKeyB.getText());
			clscrfl.mifareClassicLoadKeyB((int)spinnerRecord.getValue(), keyB);
			lblResult.setText("OK");
		} catch (ClscrflException e) {			
			lblResult.setText(e.getFullMessage());
		}
	}

	protected void onAuthenticateA() {
	
		// Only the search thread sets lastUID, so this guard fires until the Autosearch tab has
		// activated a card.
		if(lastUID == null)
		{
			lblResult.setText("Please read a card first");
			return;
		}
		
		try {
			// Authenticates the chosen sector against the last seen card's UID, using the key
			// stored under the chosen record.
			clscrfl.mifareClassicAuthenticateA((int)spinnerSector.getValue(), 
					(int)spinnerRecord.getValue(),					
					lastUID);			
			lblResult.setText("OK");
		} catch (ClscrflException e) {			
			lblResult.setText(e.getFullMessage());
		}
	}

	protected void onAuthenticateB() {
		if(lastUID == null)
		{
			lblResult.setText("Please read a card first");
			return;
		}
		
		try {
			clscrfl.mifareClassicAuthenticateB((int)spinnerSector.getValue(), 
					(int)spinnerRecord.getValue(),					
					lastUID);			
			lblResult.setText("OK");
		} catch (ClscrflException e) {			
			lblResult.setText(e.getFullMessage());
		}
	}

	protected void onReadBlock() {
		try {
			// The status label is set before the data field, so on failure the field keeps its old
			// text.
			byte[] data = clscrfl.mifareClassicRead((int)spinnerSector.getValue(), 
					(int)spinnerBlock.getValue());
			lblResult.setText("OK");
			textData.setText(Clscrfl.bytesToHex(data));
		} catch (ClscrflException e) {			
			lblResult.setText(e.getFullMessage());
		}
	}
	
	protected void onWriteBlock() {
		try {
			// The field text is converted before the write call, so whatever is in the field is
			// sent, including data left from an earlier read.
			byte[] data = Clscrfl.hexToBytes(textData.getText());
			clscrfl.mifareClassicWrite((int)spinnerSector.getValue(), 
					(int)spinnerBlock.getValue(), data);
			lblResult.setText("OK");
		} catch (ClscrflException e) {			
			lblResult.setText(e.getFullMessage());
		}
	}
	
	protected void onGetVersion() {
		try {
			byte[] version = clscrfl.getVersion();
			lblVersion.setText(Clscrfl.bytesToHex(version));			
			lblResult.setText("OK");
		} catch (ClscrflException e) {			
			lblResult.setText(e.getFullMessage());
		}
	}

	protected void onGetSerial() {
		try {
			byte[] serial = clscrfl.getSerial();
			lblSerial.setText(Clscrfl.bytesToHex(serial));			
			lblResult.setText("OK");
		} catch (ClscrflException e) {			
			lblResult.setText(e.getFullMessage());
		}
	}

	protected void onWindowClosing() {
		// Sets the search task's exit flag, so its loop returns after at most one 100 ms sleep.
		taskAutosearch.quit();		
	}

	protected void onAutosearchToggled(boolean active) {		
		if(active)
		{
			// resume() does nothing when the reader is closed, so showing this tab before Open
			// leaves the task paused until the tab is shown again.
			taskAutosearch.resume();
		}else{
			taskAutosearch.pause();			
		}		
	}

	protected void onInterfaceClicked() {		
		
		// If beep throws after a successful open, isOpened is already true and the button already
		// reads Close, while the label shows the beep error.
		if(!isOpened)
		{
			try {
				clscrfl.OpenUSB(cbInterface.getSelectedIndex());
				lblResult.setText("OK");
				isOpened = true;
				btnOpen.setText("Close");
				clscrfl.beep(1);
			} catch (ClscrflException e) {
				lblResult.setText(e.getFullMessage());
			}
		}else{
			// Close errors are only printed; the state is reset and the search paused regardless,
			// so the button always returns to Open.
			try {
				clscrfl.Close();
			} catch (ClscrflException e) {
				e.printStackTrace();
			}
			isOpened = false;
			taskAutosearch.pause();
			btnOpen.setText("Open");
		}		
	}

	/**
	 * Called from the autosearch thread, so the list is changed on the event dispatch thread.
	 */
	public void addCardToList(String cardDescription) {
		// invokeLater keeps the order of posted tasks, so a clear posted just before this add runs
		// first and the list ends with only this entry.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				listCardsModel.addElement(cardDescription);
			}
		});
	}

	public void clearCardList() {
		// Posted to the event dispatch thread like addCardToList, so clears and adds from the
		// search thread take effect in the order they were called.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				listCardsModel.clear();		
			}
		});
	}

}
