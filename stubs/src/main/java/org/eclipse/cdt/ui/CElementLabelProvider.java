/* CDT stand-in (stubs/): labels of C model elements: their resource's name, no icons. */
package org.eclipse.cdt.ui;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.jface.viewers.LabelProvider;

public class CElementLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		return element instanceof ICElement celement ? celement.getPath().lastSegment() : super.getText(element);
	}
}
