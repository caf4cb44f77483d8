package serpro.ppgd.irpf.exception;

import serpro.ppgd.irpf.util.MensagemUtil;

/**
 * Erro da aplicacao. A mensagem e uma chave de mensagens.properties, a menos que o indicador
 * informado seja false, quando ela e o proprio texto.
 */
public class AplicacaoException extends Exception {

    private static final long serialVersionUID = 1L;

    public AplicacaoException(String mensagem) {
        // The single-argument form treats the text as a key.
        this(mensagem, true);
    }

    public AplicacaoException(String mensagem, Throwable causa) {
        this(mensagem, causa, true);
    }

    public AplicacaoException(String mensagem, boolean chaveMensagem) {
        // The key is looked up once, here, and the exception keeps the resulting text.
        super(chaveMensagem ? MensagemUtil.getMensagem(mensagem) : mensagem);
    }

    public AplicacaoException(String mensagem, Throwable causa, boolean chaveMensagem) {
        super(chaveMensagem ? MensagemUtil.getMensagem(mensagem) : mensagem, causa);
    }
}
