// Stand-in for the platform library's UtilitariosArquivo (the maker's library, not served).
package serpro.ppgd.negocio.util;

import java.io.File;

/**
 * Pastas de trabalho do programa, sob <user.home>/ppgd; cada uma e criada quando pedida.
 */
public final class UtilitariosArquivo {

    private UtilitariosArquivo() {
    }

    private static String getPath(String nome) {
        File pasta = new File(new File(System.getProperty("user.home"), "ppgd"), nome);
        pasta.mkdirs();
        return pasta.getPath();
    }

    public static String getPathGravadas() {
        return getPath("gravadas");
    }

    public static String getPathTransmitidas() {
        return getPath("transmitidas");
    }

    public static String getPathLib() {
        return getPath("lib");
    }

    public static String getPathDados() {
        return getPath("dados");
    }
}
