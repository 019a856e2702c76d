// Stand-in for the host's start of the program: connects as an administrator, builds
// VPLMJProductStatistics_mxJPO as the host does, runs mxMain with the command-line arguments, and
// exits with the code it returns.
import matrix.db.Context;

public class ProgramLauncher {
	public static void main(String[] args) throws Exception {
		System.exit(run(args));
	}

	static int run(String[] args) throws Exception {
		Context context = new Context("");
		context.setUser("admin");
		context.connect();
		try {
			return new VPLMJProductStatistics_mxJPO(context, args).mxMain(context, args);
		} finally {
			context.shutdown();
		}
	}
}
