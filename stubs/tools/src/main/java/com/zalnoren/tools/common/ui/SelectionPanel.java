/*
 * Stand-in for the IDE builder tool's SelectionPanel (com.zalnoren.tools.common.ui), which no registry serves:
 * a list of items to choose from, one (SWT.SINGLE) or several.
 */
package com.zalnoren.tools.common.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

public class SelectionPanel extends Composite {

    private final List list;

    public SelectionPanel(Composite parent, int style) {
        super(parent, style & ~SWT.SINGLE);
        setLayout(new FillLayout());
        list = new List(this, SWT.BORDER | SWT.V_SCROLL | ((style & SWT.SINGLE) != 0 ? SWT.SINGLE : SWT.MULTI));
    }

    public void setItems(String[] items) {
        list.setItems(items);
    }

    /** The chosen items, in the list's order. */
    public Object[] getSelected() {
        return list.getSelection();
    }

    public List getList() {
        return list;
    }
}
