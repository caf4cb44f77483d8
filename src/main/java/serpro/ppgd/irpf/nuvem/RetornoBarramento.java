/*
 * Holds the common reply of the bus services as four strings that whoever reads the reply sets. No
 * parsing or checking happens here.
 */
package serpro.ppgd.irpf.nuvem;

/**
 * Retorno padrao dos servicos do barramento: codigo ("00" e sucesso), mensagem, texto da excecao
 * e conteudo.
 */
public class RetornoBarramento {

    /**
     * Kept as text, so compare it with equals, for example against "00", not as a number.
     */
    private String codigoRetorno;

    private String mensagemRetorno;

    private String exception;

    /**
     * The raw content of the reply. Subclasses such as RetornoDarf add typed fields beside it.
     */
    private String conteudo;

    public String getCodigoRetorno() {
        return codigoRetorno;
    }

    public void setCodigoRetorno(String codigoRetorno) {
        this.codigoRetorno = codigoRetorno;
    }

    public String getMensagemRetorno() {
        return mensagemRetorno;
    }

    public void setMensagemRetorno(String mensagemRetorno) {
        this.mensagemRetorno = mensagemRetorno;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public String getConteudo() {
        return conteudo;
    }

    public void setConteudo(String conteudo) {
        this.conteudo = conteudo;
    }
}
