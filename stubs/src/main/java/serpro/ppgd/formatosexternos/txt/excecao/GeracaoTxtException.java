// Stand-in for the platform library's GeracaoTxtException (the maker's library, not served).
package serpro.ppgd.formatosexternos.txt.excecao;

/**
 * Erro na geracao de um arquivo texto.
 */
public class GeracaoTxtException extends Exception {

    private static final long serialVersionUID = 1L;

    public GeracaoTxtException(String mensagem) {
        super(mensagem);
    }
}
