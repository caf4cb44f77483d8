/*
 * Checked exception carrying the message and return code of a bus response. The RetornoBarramento
 * constructor copies both from the response, and the other constructors take them directly,
 * optionally with a cause.
 */
package serpro.ppgd.irpf.exception;

import serpro.ppgd.irpf.nuvem.RetornoBarramento;

/**
 * Erro devolvido pelo barramento do IRPF, com o seu codigo de retorno.
 */
public class BarramentoException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction; it holds whatever code was passed, including null.
     */
    private final String codigoRetorno;

    public BarramentoException(RetornoBarramento retorno) {
        this(retorno.getMensagemRetorno(), retorno.getCodigoRetorno());
    }

    public BarramentoException(String mensagem, String codigoRetorno) {
        super(mensagem);
        this.codigoRetorno = codigoRetorno;
    }

    public BarramentoException(String mensagem, String codigoRetorno, Throwable causa) {
        super(mensagem, causa);
        this.codigoRetorno = codigoRetorno;
    }

    public String getCodigoRetorno() {
        return codigoRetorno;
    }
}
