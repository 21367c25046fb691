// Stand-in for the platform class kd.bos.logging.LogFactory: gives loggers that print one line per call to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new StderrLog(cls.getSimpleName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void print(String level, String msg, Object... args) {
            StringBuilder sb = new StringBuilder();
            int argIndex = 0;
            String text = String.valueOf(msg);
            int from = 0;
            int at;
            while ((at = text.indexOf("{}", from)) >= 0 && args != null && argIndex < args.length) {
                sb.append(text, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable && argIndex < args.length) {
                sb.append(" : ").append(args[args.length - 1]);
            }
            System.err.println("[" + level + "] " + name + " - " + sb);
        }

        @Override
        public void info(String msg) {
            print("INFO", msg);
        }

        @Override
        public void info(String msg, Object... args) {
            print("INFO", msg, args);
        }

        @Override
        public void warn(String msg) {
            print("WARN", msg);
        }

        @Override
        public void warn(String msg, Object... args) {
            print("WARN", msg, args);
        }

        @Override
        public void error(String msg) {
            print("ERROR", msg);
        }

        @Override
        public void error(String msg, Throwable t) {
            print("ERROR", msg, t);
        }

        @Override
        public void error(String msg, Object... args) {
            print("ERROR", msg, args);
        }

        @Override
        public void error(Throwable t) {
            print("ERROR", String.valueOf(t));
        }
    }
}
