package co.fensanor.mg.data;

import co.fensanor.mg.layout.Dendrogram;
import co.fensanor.mg.layout.SheetNode;
import co.fensanor.mg.shapes.Layer;

/**
 * One queued write request. target, argument and secondArgument are untyped, and their meaning
 * depends on opCode.
 */
class DbWriterOp {

	int opCode;
	
	Object target;
	Object argument;
	Object secondArgument;
	
	/**
	 * Leaves secondArgument null, but piece ops read secondArgument as their graph id, so they are
	 * built with the four-argument constructor.
	 */
	public DbWriterOp(int op, Object arg1, Object arg2) {
		opCode = op;
		target = arg1;
		argument = arg2;
	}
	
	public DbWriterOp(int op, Object arg1, Object arg2, Object arg3) {
		opCode = op;
		target = arg1;
		argument = arg2;
		secondArgument = arg3;
	}
	
	// low nibble: target kind, high nibble: operation
	@Override
	public String toString() {
		String r = "";
		if ((opCode & 0x0f) == 0) {
			r += "SHEET (id=" + ((SheetNode)target).getTimestamp() + ")";
		}
		else if ((opCode & 0x0f) == 1) {
			r += "PIECE (id=" + ((Layer)target).getTimestamp() + ")";			
		}
		else if ((opCode & 0x0f) == 2) {
			r += "GRAPH (id=" + ((Dendrogram)target).getTimestamp() + ")";						
		}
		
		// High nibbles other than 0, 16 and 32 (for example 48) add no operation label.
		if ((opCode & 0xf0) == 0) {
			r += " | UPDATE";
		}		
		else if ((opCode & 0xf0) == 16) {
			r += " | DELETE";
		}
		else if ((opCode & 0xf0) == 32) {
			r += " | CHECKOUT_AND_COMMIT";						
		}
		
		return r + (target != null ? (" @" + target.toString() ) : ""); 
	}
}
