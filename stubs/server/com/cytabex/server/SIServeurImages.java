/*
 * Part of the Cytabex server replacement (see SIServeurRemplacement): what the company's server computes from images
 * and orders, done with javax.imageio and by hand. It crops photos to the ID ratio, cuts out the background, finds
 * anomalies, makes boards and icons, and writes the invoice PDF.
 */
package com.cytabex.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

final class SIServeurImages {

    // 35 x 45 mm at 300 dpi
    static final int LARGEUR = 413, HAUTEUR = 531;

    private SIServeurImages() {
    }

    static BufferedImage lire(byte[] octets) {
        try {
            return ImageIO.read(new ByteArrayInputStream(octets));
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] encoder(BufferedImage image, String format) {
        ByteArrayOutputStream sortie = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, sortie);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sortie.toByteArray();
    }

    /** Centre crop to the 35:45 ratio, scaled to 413 x 531. */
    static BufferedImage recadrer(BufferedImage source) {
        int w = source.getWidth(), h = source.getHeight();
        int cw = w, ch = h;
        if (w * 45 > h * 35) {
            cw = h * 35 / 45;
        } else {
            ch = w * 45 / 35;
        }
        BufferedImage cible = new BufferedImage(LARGEUR, HAUTEUR, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = cible.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        int x = (w - cw) / 2, y = (h - ch) / 2;
        g.drawImage(source, 0, 0, LARGEUR, HAUTEUR, x, y, x + cw, y + ch, null);
        g.dispose();
        return cible;
    }

    /** Background removal: the area joined to the border whose colour is near the top corners' becomes white. */
    static BufferedImage detourer(BufferedImage photo) {
        int w = photo.getWidth(), h = photo.getHeight();
        BufferedImage cible = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        cible.getGraphics().drawImage(photo, 0, 0, null);
        int fond = moyenne(photo, 0, 0, w - 10, 0);
        boolean[] vu = new boolean[w * h];
        ArrayDeque<Integer> file = new ArrayDeque<>();
        for (int x = 0; x < w; x++) {
            file.add(x);
        }
        for (int y = 0; y < h; y++) {
            file.add(y * w);
            file.add(y * w + w - 1);
        }
        while (!file.isEmpty()) {
            int i = file.poll();
            if (vu[i] || distance(photo.getRGB(i % w, i / w), fond) > 60) {
                continue;
            }
            vu[i] = true;
            cible.setRGB(i % w, i / w, 0xFFFFFF);
            int x = i % w, y = i / w;
            if (x > 0) file.add(i - 1);
            if (x < w - 1) file.add(i + 1);
            if (y > 0) file.add(i - w);
            if (y < h - 1) file.add(i + w);
        }
        return cible;
    }

    /** Anomaly codes (catalogue "anomalies") found on the photo as sent. */
    static List<String> anomalies(BufferedImage photo) {
        List<String> codes = new ArrayList<>();
        int w = photo.getWidth(), h = photo.getHeight();
        if (Math.min(w, h * 35 / 45) < LARGEUR) {
            codes.add("low_resolution");
        }
        double somme = 0, carres = 0;
        int n = 0;
        for (int y = 0; y < h; y += 4) {
            for (int x = 0; x < w; x += 4) {
                int rgb = photo.getRGB(x, y);
                double l = 0.299 * (rgb >> 16 & 255) + 0.587 * (rgb >> 8 & 255) + 0.114 * (rgb & 255);
                somme += l;
                carres += l * l;
                n++;
            }
        }
        double moyenne = somme / n, ecart = Math.sqrt(Math.max(0, carres / n - moyenne * moyenne));
        if (ecart < 6) {
            codes.add("empty_image");
        } else if (moyenne < 60) {
            codes.add("too_dark");
        } else if (moyenne > 230) {
            codes.add("overexposed");
        }
        return codes;
    }

    /** 10 x 15 cm print board: 2 rows of 4 photos, the last one replaced by the signature when there is one. */
    static BufferedImage planche(BufferedImage photo, BufferedImage signature) {
        BufferedImage planche = new BufferedImage(1800, 1200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = planche.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 1800, 1200);
        for (int i = 0; i < 8; i++) {
            int x = 24 + (i % 4) * (LARGEUR + 29), y = 46 + (i / 4) * (HAUTEUR + 46);
            BufferedImage image = (i == 7 && signature != null) ? signature : photo;
            g.drawImage(image, x, y, LARGEUR, HAUTEUR, null);
        }
        g.dispose();
        return planche;
    }

    /** ePhoto board: the photo alone, framed, as sent to the booth / administration. */
    static BufferedImage plancheEphoto(BufferedImage photo) {
        BufferedImage planche = new BufferedImage(LARGEUR + 80, HAUTEUR + 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = planche.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, planche.getWidth(), planche.getHeight());
        g.setColor(Color.BLACK);
        g.fillRect(36, 36, LARGEUR + 8, HAUTEUR + 8);
        g.drawImage(photo, 40, 40, null);
        g.dispose();
        return planche;
    }

    /** 96 x 96 icon: an ID-photo silhouette on the purpose's colour. */
    static byte[] icone(Color couleur) {
        BufferedImage icone = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = icone.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(couleur);
        g.fillRoundRect(4, 4, 88, 88, 20, 20);
        g.setColor(Color.WHITE);
        g.fillOval(34, 18, 28, 32);
        g.fillArc(20, 54, 56, 60, 0, 180);
        g.dispose();
        return encoder(icone, "png");
    }

    /** One-page PDF (Helvetica, WinAnsi) with one text line per entry. */
    static byte[] pdf(List<String> lignes) {
        Charset winAnsi = Charset.forName("windows-1252");
        StringBuilder texte = new StringBuilder("BT /F1 12 Tf 56 780 Td 18 TL\n");
        for (String ligne : lignes) {
            texte.append('(').append(ligne.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        }
        texte.append("ET");
        byte[] contenu = texte.toString().getBytes(winAnsi);
        String[] objets = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            null
        };
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        int[] positions = new int[objets.length];
        ecrire(pdf, "%PDF-1.4\n");
        for (int i = 0; i < objets.length; i++) {
            positions[i] = pdf.size();
            if (objets[i] != null) {
                ecrire(pdf, (i + 1) + " 0 obj\n" + objets[i] + "\nendobj\n");
            } else {
                ecrire(pdf, (i + 1) + " 0 obj\n<< /Length " + contenu.length + " >>\nstream\n");
                pdf.write(contenu, 0, contenu.length);
                ecrire(pdf, "\nendstream\nendobj\n");
            }
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objets.length + 1) + "\n0000000000 65535 f \n");
        for (int position : positions) {
            table.append(String.format("%010d 00000 n \n", position));
        }
        table.append("trailer\n<< /Size ").append(objets.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        ecrire(pdf, table.toString());
        return pdf.toByteArray();
    }

    private static void ecrire(ByteArrayOutputStream sortie, String texte) {
        byte[] octets = texte.getBytes(StandardCharsets.ISO_8859_1);
        sortie.write(octets, 0, octets.length);
    }

    private static int moyenne(BufferedImage image, int... coins) {
        long r = 0, v = 0, b = 0, n = 0;
        for (int c = 0; c + 1 < coins.length; c += 2) {
            for (int y = coins[c + 1]; y < Math.min(coins[c + 1] + 10, image.getHeight()); y++) {
                for (int x = coins[c]; x < Math.min(coins[c] + 10, image.getWidth()); x++) {
                    int rgb = image.getRGB(x, y);
                    r += rgb >> 16 & 255;
                    v += rgb >> 8 & 255;
                    b += rgb & 255;
                    n++;
                }
            }
        }
        return (int) (r / n) << 16 | (int) (v / n) << 8 | (int) (b / n);
    }

    private static int distance(int a, int b) {
        return Math.abs((a >> 16 & 255) - (b >> 16 & 255)) + Math.abs((a >> 8 & 255) - (b >> 8 & 255)) + Math.abs((a & 255) - (b & 255));
    }
}
