// Stand-in for the signing library's ErroAoGerarPKCS7 (the maker's library, not served).
package jsignnet.erro;

/**
 * Falha ao gerar uma assinatura PKCS#7.
 */
public class ErroAoGerarPKCS7 extends Exception {

    private static final long serialVersionUID = 1L;

    public ErroAoGerarPKCS7(String mensagem, Throwable causa) {
        super(mensagem, causa);
    }
}
