// Stand-in for the platform library's PGDAb (the maker's library, not served).
package serpro.ppgd.app;

/**
 * Verificacoes de ambiente da aplicacao.
 */
public final class PGDAb {

    private static final int VERSAO_MINIMA_JAVA = 17;

    private PGDAb() {
    }

    public static void verificaVersaoMinimaJava() throws Exception {
        if (Runtime.version().feature() < VERSAO_MINIMA_JAVA) {
            throw new Exception("É necessário o Java " + VERSAO_MINIMA_JAVA + " ou superior. Versão atual: " + Runtime.version());
        }
    }
}
