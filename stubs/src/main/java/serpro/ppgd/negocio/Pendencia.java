// Stand-in for the platform library's Pendencia (the maker's library, not served).
package serpro.ppgd.negocio;

/**
 * Pendencia de preenchimento: erro (impede a entrega) ou aviso.
 */
public class Pendencia {

    public static final byte ERRO = 0;
    public static final byte AVISO = 1;

    private final byte severidade;
    private final String campo;
    private final String mensagem;

    public Pendencia(byte severidade, String campo, String mensagem) {
        this.severidade = severidade;
        this.campo = campo;
        this.mensagem = mensagem;
    }

    public byte getSeveridade() {
        return severidade;
    }

    public String getCampo() {
        return campo;
    }

    public String getMensagem() {
        return mensagem;
    }
}
