/*
 * Defines a view type on top of PapyrusObjectView that passes its context and frame straight to
 * the parent constructor. It adds a public capture method that takes no arguments and whose body
 * holds no statements.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.papyrus.sbml.Rect;

public class PapyrusCameraView extends PapyrusObjectView {

	
	/* ====================================================================================================
	 * MARK: - object life cycle
	 * ==================================================================================================== */
	
	public PapyrusCameraView(Context context, Rect frame) {
		super(context, frame);
	}

	
	/* ====================================================================================================
	 * MARK: - accessors
	 * ==================================================================================================== */

	public void capture() {
	}
}
