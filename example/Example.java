import com.appspot.usageping.UsagePinger;

// The library's example: pings the host given as first argument, then one
// endpoint, and stops. After the build:
//   java -cp target/classes example/Example.java http://localhost:8080
public class Example {

	public static void main(String[] args) {
		// Without an argument, args[0] throws ArrayIndexOutOfBoundsException.
		UsagePinger pinger = new UsagePinger(args[0], "example", "1.0.0");
		pinger.ping();
		pinger.ping("feature");
		// Pings asked before stop are still sent.
		pinger.stop();
	}
}
