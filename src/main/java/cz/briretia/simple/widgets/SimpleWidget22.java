/*
 * Same task widget as SimpleWidget, drawn with the widget22 layout.
 */
package cz.briretia.simple.widgets;

import cz.briretia.simple.R;

public class SimpleWidget22 extends SimpleWidget{

	@Override
	final int getLayoutId() {
		return R.layout.widget22;
	}

}
