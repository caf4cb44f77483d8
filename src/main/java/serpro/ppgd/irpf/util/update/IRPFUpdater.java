package serpro.ppgd.irpf.util.update;

import java.io.File;

/**
 * Dados da instalacao usados na atualizacao do programa.
 */
public final class IRPFUpdater {

    private static final IRPFUpdater INSTANCE = new IRPFUpdater();

    private IRPFUpdater() {
    }

    public static IRPFUpdater getInstance() {
        return INSTANCE;
    }

    /**
     * Comando java do runtime em execucao.
     */
    public String getJavaCommand() {
        // Path of the launcher under java.home of the JVM now running; no file extension is
        // appended.
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }
}
