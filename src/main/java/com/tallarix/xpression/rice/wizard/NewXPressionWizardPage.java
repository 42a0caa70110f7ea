/*
 * A wizard page collects a display name, host or IP address and port for a connection to an
 * XPression RPC server. Every edit to the three fields runs dialogChanged, which validates the
 * port and host and passes any error to updateStatus; updateStatus shows the error and decides
 * whether the page is complete. Methods that touch widgets and may be called from another thread
 * re-post themselves to the UI thread with asyncExec, and skip the work if the page has been
 * disposed by then.
 */
package com.tallarix.xpression.rice.wizard;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.xpression.rice.device.XPressionDevice;
import com.tallarix.xpression.rice.Activator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * This class defines the form contained within the New XPression Wizard
 * responsible for taking the frame Name, IP address, and port.
 */
public class NewXPressionWizardPage extends WizardPage {
    /**
     * The combo offers these ports as choices, and the first entry becomes the default port when
     * no device is set.
     */
    public static final String KNOWN_PORTS[] = {"8020"};
	private Text nameText;
	private Label nameLabel;
	private Text frameIPText;
	private Combo portText;
	private Label portLabel;
	private XPressionDevice xpDevice;

	/**
	 * Constructor for NewXPressionWizardPage.
	 * 
	 * @param selection
	 *            the selection upon which this wizard page is based.
	 */
	public NewXPressionWizardPage(ISelection selection) {
		super("wizardPage");
		setTitle("XPression Connection");
		setDescription("This wizard allows you to create a connection to an XPression RPC server.");
		setImageDescriptor(Activator.imageDescriptorFromPlugin("com.tallarix.xpression.rice",
				"icons/xpression_wizard.png"));
	} 

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		// Two columns put each label and its input widget on the same row.
		layout.numColumns = 2;
		layout.verticalSpacing = 9;

		Label ipLabel = new Label(container, SWT.NULL);
		ipLabel.setText("&IP Address:");

		frameIPText = new Text(container, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = true;
		frameIPText.setLayoutData(gd);
		frameIPText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		nameLabel = new Label(container, SWT.NULL);
		nameLabel.setText("&Display Name:");

		nameText = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		nameText.setLayoutData(gd);
		nameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		
		portLabel = new Label(container, SWT.NULL);
		portLabel.setText("&Port:");

		portText = new Combo(container, SWT.BORDER);
		portText.setItems(KNOWN_PORTS);
		gd = new GridData(SWT.LEFT);
		gd.horizontalSpan = 1;
		portText.setLayoutData(gd);
		portText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		// initialize reads and writes all three widgets, so it must run after they exist; each
		// setText also fires the modify listeners, which run dialogChanged.
		initialize();
		setControl(container);
	}
	
	protected void updateAutoDetectButton(final boolean enableIfPossible, final boolean selectIfPossible)
	{
		// Off the UI thread the call re-queues itself on the display thread, and the disposal
		// check keeps it from touching a closed page.
		if (Display.getCurrent() == null)
		{
			Display.getDefault().asyncExec(new Runnable(){
				@Override
				public void run() {
					if (!getControl().isDisposed())
						updateAutoDetectButton(enableIfPossible,selectIfPossible);
				}
			});
			return;
		}

	}

	protected void showErrorDialog(final String message, final Exception e)
	{
		if (Display.getCurrent() == null)
		{
			Display.getDefault().asyncExec(new Runnable(){
				@Override
				public void run() {
					if (!getControl().isDisposed())
						showErrorDialog(message,e);
				}
			});
			return;
		}

		// The dialog depends on which inputs are present: a message alone gives a warning, and a
		// message with exception text "timeout" gives "Connect failed\n\nError details:\ntimeout"
		// for message "Connect failed".
		if (e == null && message != null)
		{
			MessageDialog.openWarning(getShell(), "Warning", message);
		}
		else if (message != null && e != null && e.getMessage() != null)
		{
			MessageDialog.openError(getShell(), "Error","" + message + "\n\nError details:\n" + e.getMessage());
		}
		else if (e != null && e.getMessage() != null)
		{
			MessageDialog.openError(getShell(), "Error", e.getMessage());
		}
		else if (message != null)
		{
			MessageDialog.openError(getShell(), "Error", message);
		}
		else
		{
			MessageDialog.openError(getShell(), "Error", "No message provided");
		}
	}

	/**
	 * Fills the fields with default values, or from the device's connection
	 * settings if a device is set.
	 */
	private void initialize() {
		// Defaults leave the IP field empty, so updateStatus(null) clears the error but leaves the
		// page incomplete.
		if (xpDevice == null)
		{
			nameText.setText("XPression");
			portText.setText(KNOWN_PORTS[0]);
			updateStatus(null);
		}
		else
			initFromConnectionSettings(xpDevice.getConnectionSettings());
	}

	private void initFromConnectionSettings(final ConnectionSettings connectionSettings)
	{
		if (Display.getCurrent() == null)
		{
			Display.getDefault().asyncExec(new Runnable(){
				@Override
				public void run() {
					if (!getControl().isDisposed())
						initFromConnectionSettings(connectionSettings);
				}
			});
			return;
		}

		// The connection settings are read under the keys node-name, address and port.
		nameText.setText(connectionSettings.getSetting("node-name"));
		frameIPText.setText(connectionSettings.getSetting("address"));
		portText.setText(connectionSettings.getSetting("port"));
		dialogChanged();
	}

	/**
	 * Ensures fields are consistent.
	 */
	private void dialogChanged() {
		 
		// An empty port passes this check, but updateStatus still keeps the page incomplete; "80a"
		// is rejected.
		if (getValPort().length() != 0 && !getValPort().matches("\\d+")){
			updateStatus("Invalid frame port number.");
			return;
		}

		if (getValIP().length() == 0 ||
				(getValIP().matches("[A-Za-z0-9\\Q-\\E\\Q.\\E\\Q_\\E]*[A-Za-z0-9]+(\\Q:\\E[0-9]+)?")
				&& getValIP().indexOf("..") < 0))
		{
			updateStatus(null);
		}
		else
		{
			if (getValIP().length() > 0)
				updateStatus("Invalid host name or IP address.");
			else
				updateStatus(null);
		}
	}

	private void updateStatus(String message) {
		setErrorMessage(message);
		// The page is complete only when there is no error and all three fields are non-blank
		// after trimming.
		setPageComplete((message == null)
				&& getValName().trim().length() > 0
				&& getValIP().trim().length() > 0
				&& getValPort().trim().length() > 0
				);
	}

	public String getValName() {
		return nameText.getText();
	}

	public String getValIP() {
		return frameIPText.getText();
	}

	public String getValPort() {
		return portText.getText();
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Each time the page is shown, the name field gets focus with its text selected, so typing
		// replaces the default name.
		nameText.setFocus();
		nameText.selectAll();
	}
}
