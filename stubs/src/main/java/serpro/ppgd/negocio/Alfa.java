// Stand-in for the platform library's Alfa (the maker's library, not served).
package serpro.ppgd.negocio;

/**
 * Informacao textual.
 */
public class Alfa {

    protected String conteudo = "";

    public Alfa() {
    }

    public Alfa(String conteudo) {
        setConteudo(conteudo);
    }

    public void setConteudo(String conteudo) {
        this.conteudo = conteudo == null ? "" : conteudo.trim();
    }

    public String naoFormatado() {
        return conteudo;
    }

    public String formatado() {
        return conteudo;
    }

    public boolean isVazio() {
        return conteudo.isEmpty();
    }
}
