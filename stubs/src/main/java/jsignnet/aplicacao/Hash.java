// Stand-in for the signing library's Hash (the maker's library, not served).
package jsignnet.aplicacao;

/**
 * Algoritmo de resumo da assinatura.
 */
public enum Hash {
    /** O mesmo algoritmo de resumo da assinatura do certificado. */
    MESMO_DO_CERTIFICADO
}
