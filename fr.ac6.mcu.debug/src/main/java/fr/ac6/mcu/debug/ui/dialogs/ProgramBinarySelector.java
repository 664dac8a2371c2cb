package fr.ac6.mcu.debug.ui.dialogs;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.TwoPaneElementSelector;

/**
 * Selection of the binary to program, with the choice to reset the target after programming.
 */
public class ProgramBinarySelector extends TwoPaneElementSelector {

	private boolean reset = false;

	public ProgramBinarySelector(Shell parent, ILabelProvider elementRenderer, ILabelProvider qualifierRenderer) {
		super(parent, elementRenderer, qualifierRenderer);
	}

	@Override
	public Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Button resetButton = new Button(area, SWT.CHECK);
		resetButton.setText("Reset the target after programming"); //$NON-NLS-1$
		resetButton.setSelection(reset);
		resetButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> reset = resetButton.getSelection()));
		return area;
	}

	/** Whether the target is to be reset, as chosen when the dialog was closed with OK. */
	public boolean hasToReset() {
		return reset;
	}
}
