// Stand-in for the platform library's LogPPGD (the maker's library, not served).
package serpro.ppgd.negocio.util;

/**
 * Registro de erros na saida de erro padrao.
 */
public final class LogPPGD {

    private LogPPGD() {
    }

    public static void erro(String mensagem) {
        System.err.println("[PPGD] ERRO: " + mensagem);
    }
}
