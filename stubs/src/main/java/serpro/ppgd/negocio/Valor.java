// Stand-in for the platform library's Valor (the maker's library, not served).
package serpro.ppgd.negocio;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Valor monetario com duas casas decimais, mostrado como 1.234,56.
 */
public class Valor {

    private BigDecimal conteudo = BigDecimal.ZERO.setScale(2);

    public Valor() {
    }

    /**
     * Aceita o texto formatado (1.234,56) ou sem separador de milhar (1234,56).
     */
    public void setConteudo(String conteudo) {
        setConteudo(converter(conteudo));
    }

    public void setConteudo(BigDecimal conteudo) {
        this.conteudo = conteudo.setScale(2, RoundingMode.HALF_UP);
    }

    public BigDecimal getConteudo() {
        return conteudo;
    }

    private static BigDecimal converter(String texto) {
        if (texto == null || texto.isBlank()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(texto.trim().replace(".", "").replace(',', '.'));
    }

    public String formatado() {
        return new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR"))).format(conteudo);
    }

    public String getParteInteira() {
        return conteudo.abs().toBigInteger().toString();
    }

    public String getParteDecimal() {
        String texto = conteudo.abs().toPlainString();
        return texto.substring(texto.indexOf('.') + 1);
    }

    /**
     * Compara este valor com o texto informado usando o operador (>, >=, <, <= ou =).
     */
    public boolean comparacao(String operador, String valor) {
        int resultado = conteudo.compareTo(converter(valor));
        switch (operador) {
            case ">":
                return resultado > 0;
            case ">=":
                return resultado >= 0;
            case "<":
                return resultado < 0;
            case "<=":
                return resultado <= 0;
            case "=":
                return resultado == 0;
            default:
                throw new IllegalArgumentException("Operador invalido: " + operador);
        }
    }
}
