// Stand-in for the platform library's UtilitariosString (the maker's library, not served).
package serpro.ppgd.negocio.util;

/**
 * Utilitarios de texto.
 */
public final class UtilitariosString {

    private UtilitariosString() {
    }

    /**
     * Quebra o texto no ultimo espaco antes de cada trecho de largura caracteres, inserindo quebra.
     */
    public static String insereQuebraDeLinha(String texto, int largura, String quebra) {
        StringBuilder resultado = new StringBuilder();
        String resto = texto;
        while (resto.length() > largura) {
            int corte = resto.lastIndexOf(' ', largura);
            if (corte <= 0) {
                corte = largura;
            }
            resultado.append(resto, 0, corte).append(quebra);
            resto = resto.substring(corte).trim();
        }
        return resultado.append(resto).toString();
    }
}
