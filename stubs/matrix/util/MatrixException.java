// Stand-in for the host's checked exception, thrown by the stand-ins in stubs/.
package matrix.util;

public class MatrixException extends Exception {
	public MatrixException(String message) {
		super(message);
	}
}
