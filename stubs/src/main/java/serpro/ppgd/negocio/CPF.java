// Stand-in for the platform library's CPF (the maker's library, not served).
package serpro.ppgd.negocio;

/**
 * CPF de 11 digitos; guarda so os digitos e mostra no formato 123.456.789-09.
 */
public class CPF extends Alfa {

    public CPF() {
    }

    public CPF(String conteudo) {
        setConteudo(conteudo);
    }

    @Override
    public void setConteudo(String conteudo) {
        this.conteudo = conteudo == null ? "" : conteudo.replaceAll("\\D", "");
    }

    @Override
    public String formatado() {
        if (conteudo.length() != 11) {
            return conteudo;
        }
        return conteudo.substring(0, 3) + "." + conteudo.substring(3, 6) + "." + conteudo.substring(6, 9) + "-" + conteudo.substring(9);
    }

    /**
     * Confere os dois digitos verificadores.
     */
    public boolean isValido() {
        if (conteudo.length() != 11 || conteudo.chars().distinct().count() == 1) {
            return false;
        }
        return digito(9) == conteudo.charAt(9) - '0' && digito(10) == conteudo.charAt(10) - '0';
    }

    private int digito(int quantidade) {
        int soma = 0;
        for (int i = 0; i < quantidade; i++) {
            soma += (conteudo.charAt(i) - '0') * (quantidade + 1 - i);
        }
        int resto = (soma * 10) % 11;
        return resto == 10 ? 0 : resto;
    }
}
