/*
 * Collects a name, IP address and port on one page, and builds MANUAL connection settings for a
 * TCP XPression connection. The settings go through XPressionFrameFactory to get a tree object,
 * which is added under the product tree root. init stores the selection that addPages passes to
 * the page.
 */
package com.tallarix.xpression.rice.wizard;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.dashboardsuite.Activator;
import com.tallarix.rice.dashboardsuite.tree.TreeObject;
import com.tallarix.xpression.rice.tree.XPressionFrameFactory;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * This Wizard is the root container for the pages composing the New XPression
 * Wizard.
 */
public class NewXPressionWizard extends Wizard implements INewWizard {
	/**
	 * Created in addPages; canFinish and performFinish dereference it, so they rely on addPages
	 * having run first.
	 */
	private NewXPressionWizardPage page;
	private ISelection selection;
	
	public static final String ID = "com.tallarix.xpression.rice.wizard.NewXPressionWizard";

	public NewXPressionWizard()
	{
		super();
		setNeedsProgressMonitor(true);
	}

	@Override
	public void addPages()
	{
		page = new NewXPressionWizardPage(selection);
		addPage(page);
	}

	@Override
	public boolean performFinish()
	{

		// Name, address and port come straight from the page, and slot is fixed at "1".
		ConnectionSettings connSettings = new ConnectionSettings("MANUAL");
		connSettings.setPersistentSetting("equipmentType", "xpression");
		connSettings.setPersistentSetting("connectionType", "TCP");
		connSettings.setPersistentSetting("access", "full");
		connSettings.setPersistentSetting("node-name",page.getValName());
		connSettings.setPersistentSetting("slot","1");
		connSettings.setPersistentSetting("address",page.getValIP());
		connSettings.setPersistentSetting("port",page.getValPort());

		// Stored as a temporary setting, unlike the persistent settings above.
		connSettings.setTemporarySetting("valid", String.valueOf(true));

		TreeObject to = XPressionFrameFactory.getDefault().getTreeObject(connSettings);
		
		Activator
		.getDefault()
		.getProductTreeManager()
		.getProductTreeRoot().addChild(to);
		// Returning true lets the wizard close.
		return true;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	@Override
	public boolean canFinish()
	{
		// Name and port must be non-blank after trimming, so a name of "  " has length 0 and
		// blocks finishing. The IP address is not checked here.
		boolean internalCanFinish = page.getValName().trim().length() 
				> 0 && page.getValPort().trim().length() > 0;
			
		// The base wizard's own check must also pass.
		if (internalCanFinish && super.canFinish())
		{
			return true;
		}
		return false;
	}

	@Override
	public void createPageControls(Composite pageContainer)
	{
		super.createPageControls(pageContainer);
		setWindowTitle("New XPression Connection");
		// Sets the window size once the page controls exist.
		getContainer().getShell().setSize(625, 450);
	}

}
