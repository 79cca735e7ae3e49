/*
 * Describes a referenced file by type, name and timestamp, and converts its byte count into whole
 * lines of line_bytes bytes.
 */
package co.fensanor.mg.data.exchange.types;

public class RefFileInfoV3 {
	public String type;
	public String file_name;
	public long num_lines;		// # of lines
	public long line_bytes;		// # of bytes of a line
	public long timestamp;
	
	public RefFileInfoV3( String typ, String fn, long n_bytes, long bytes_per_line, long tmstmp ) {
		type = typ;
		file_name = fn;
		line_bytes = bytes_per_line;
		// Rounds up: 100 bytes at 30 per line leaves 10 over, so num_lines is 3 + 1 = 4. A
		// bytes_per_line of 0 throws ArithmeticException.
		if( (n_bytes % line_bytes) == 0 ) {
			num_lines = n_bytes/line_bytes;
		} else {
			num_lines = (n_bytes/line_bytes) + 1;
		}
		timestamp = tmstmp;
	}
}
