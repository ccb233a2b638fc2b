#!/usr/bin/env python3
"""Writes the data files that MissionCanvas loads from the jar root.

Run:  python3 tools/gamedata.py [OUTPUT_DIR]
OUTPUT_DIR defaults to src/main/resources next to this script's folder.

Standard library only. Every file is written from the tables below, so the
output is the same on every run. What each value means was worked out from
the loading and game code (MissionCanvas); the comments say where it is used.

Files:
  english.bin french.bin spanish.bin german.bin italian.bin
        109 strings each, in index order, as DataOutputStream.writeUTF writes
        them (2-byte big-endian length, then modified UTF-8). A backslash in a
        string is a line break where the drawing code splits it.
  JO01.PDT          the plane, 64 bytes (read at load step 20)
  PMM0.BIN PMM1.BIN PMM2.BIN
                    one mission per difficulty (read by loadMission)
  *.GIF *.MBAC *.BMP *.mid
                    blank placeholders for the missing art and sounds
"""

import os
import struct
import sys

# ---------------------------------------------------------------------------
# Texts
# ---------------------------------------------------------------------------

LANGUAGES = ["english", "french", "spanish", "german", "italian"]
TEXT_COUNT = 109
UNUSED = "-"

# Spaces that put the text of index 43 to the right of the small red
# triangle that the help marker "@4" draws at x 26..38 of the same row.
ARROW_GAP = "        "

# One row per index: (index, where it is used, English, French, Spanish,
# German, Italian). Indices that no code reads are filled with UNUSED below.
# "Help page N" is helpPages[N - 1] as loadText builds it: pages 1-3 form the
# first help tab, 4-5 the second, 6-10 the third.
# Screens: the game keeps to a 176x220 area, so single-line texts stay short
# and longer ones are split with a backslash where the drawing code splits.
TEXTS = [
    (0, "flight message 5 (messages[5]); start message of the hard mission PMM2",
     r"Warning!\Enemy ace spotted!",
     r"Attention !\As ennemi repéré !",
     r"¡Atención!\¡As enemigo a la vista!",
     r"Achtung!\Feindliches Ass\gesichtet!",
     r"Attenzione!\Asso nemico avvistato!"),
    (2, "help page 7 ('@2' speed panel): label of the speed readout",
     "Speedometer", "Vitesse", "Velocímetro", "Tachometer", "Tachimetro"),
    (3, "flight message 1 (messages[1]); shown when an enemy plane is shot down",
     "Enemy plane down!",
     "Avion ennemi abattu !",
     r"¡Avión enemigo\derribado!",
     r"Feindflugzeug\abgeschossen!",
     "Aereo nemico abbattuto!"),
    (5, "help page 8 ('@3' altitude panel): label of the altitude readout",
     "Altimeter", "Altimètre", "Altímetro", "Höhenmesser", "Altimetro"),
    (6, "plane-stats screen: firepower rating row",
     "Firepower", "Puissance de feu", "Potencia de fuego", "Feuerkraft", "Potenza di fuoco"),
    (7, "label of the 'back' command (new Command(texts[7]))",
     "Back", "Retour", "Atrás", "Zurück", "Indietro"),
    (8, "difficulty 0 (difficulty screen and records table)",
     "Easy", "Facile", "Fácil", "Leicht", "Facile"),
    (10, "help page 3: what the key of index 51 does",
     "Switch gun/missile", "Changer d'arme", "Cambiar de arma", "Waffe wechseln", "Cambia arma"),
    (11, "help page 6: radar explained",
     r"Red dots: enemies\Yellow dot: locked on",
     r"Points rouges : ennemis\Point jaune : verrouillé",
     r"Puntos rojos: enemigos\Punto amarillo: fijado",
     r"Rote Punkte: Feinde\Gelber Punkt: erfasst",
     r"Punti rossi: nemici\Punto giallo: agganciato"),
    (12, "help page 6 ('@1' compass): label",
     "Compass", "Boussole", "Brújula", "Kompass", "Bussola"),
    (14, "help tab 1 title (pages 1-3): the controls",
     "Controls", "Commandes", "Controles", "Steuerung", "Comandi"),
    (15, "end verdict after hitting the ground or an obstacle (flightStatus 0 and 1)",
     "You crashed!", "Appareil écrasé !", "¡Te has estrellado!", "Abgestürzt!", "Ti sei schiantato!"),
    (16, "help page 9: the damage readout explained",
     r"Rises with each hit.\At 100% you are\shot down.",
     r"Augmente à chaque\impact. À 100 %,\vous êtes abattu.",
     r"Sube con cada impacto.\Al 100% te derriban.",
     r"Steigt bei Treffern.\Bei 100% wirst du\abgeschossen.",
     r"Sale a ogni colpo.\Al 100% vieni\abbattuto."),
    (17, "plane-stats screen: armor rating row",
     "Armor", "Blindage", "Blindaje", "Panzerung", "Corazza"),
    (18, "help page 7: the speed readout explained",
     r"Your airspeed.\Keys 0-3: throttle.",
     r"Votre vitesse.\Touches 0-3 : les gaz.",
     r"Tu velocidad.\Teclas 0-3: motor.",
     r"Deine Geschwindigkeit.\Tasten 0-3: Schub.",
     r"La tua velocità.\Tasti 0-3: spinta."),
    (19, "help page 8: the altitude readout explained",
     r"Height above ground.\Do not touch it!",
     r"Hauteur au-dessus\du sol. Gare au sol !",
     r"Altura sobre el suelo.\¡No toques el suelo!",
     r"Höhe über Grund.\Nicht aufschlagen!",
     r"Altezza dal suolo.\Non toccare terra!"),
    (20, "help page 6: the compass explained",
     "Your heading", "Votre cap", "Tu rumbo", "Dein Kurs", "La tua rotta"),
    (21, "help page 10: the timer explained",
     "Time left", "Temps restant", "Tiempo restante", "Verbleibende Zeit", "Tempo rimasto"),
    (22, "flight HUD damage readout (texts[22] + ' 25%') and help page 9 label",
     "Damage", "Dégâts", "Daños", "Schaden", "Danni"),
    (23, "options row 1: pitch keys (value: index 71 or 97)",
     "Up/Down keys", "Touches haut/bas", "Teclas arriba/abajo", "Tasten hoch/runter", "Tasti su/giù"),
    (24, "main menu item 4 (quit), 'exit' command label, error screen '< Exit >'",
     "Exit", "Quitter", "Salir", "Beenden", "Esci"),
    (25, "error screen (state 25) message",
     "Loading error", "Erreur de chargement", "Error de carga", "Ladefehler", "Errore di caricamento"),
    (27, "difficulty 2 (difficulty screen and records table)",
     "Hard", "Difficile", "Difícil", "Schwer", "Difficile"),
    (28, "main menu item 0 (play); also the title of the difficulty screen",
     "Start", "Jouer", "Jugar", "Start", "Gioca"),
    (31, "help tab 2 title (pages 4-5): the mission rules",
     "Mission", "Mission", "Misión", "Mission", "Missione"),
    (32, "flight message 2 (messages[2]); shown when a ground target is destroyed",
     r"Ground target\destroyed!",
     r"Cible au sol\détruite !",
     r"¡Objetivo terrestre\destruido!",
     r"Bodenziel\zerstört!",
     r"Bersaglio a terra\distrutto!"),
    (33, "first-clear screen (state 19), second prompt (cursor 1): all cleared",
     r"You have cleared\every difficulty!",
     r"Toutes les difficultés\sont réussies !",
     r"¡Has superado todas\las dificultades!",
     r"Alle Stufen\geschafft!",
     r"Hai superato tutti\i livelli!"),
    (34, "plane-stats screen, weapon row when the plane has the gun only (flags bit 1)",
     "Weapon: gun", "Arme : canon", "Arma: cañón", "Waffe: Kanone", "Arma: cannone"),
    (35, "plane-stats screen, weapon row when the plane has missiles (flags bit 2)",
     "Weapons: gun+missile", "Armes : canon+missile", "Armas: cañón+misil",
     "Waffen: Kanone+Rakete", "Armi: cannone+missile"),
    (36, "help page 10: label of the timer under the compass",
     "Timer", "Chrono", "Tiempo", "Zeit", "Tempo"),
    (38, "main menu item 3 (help); title of the help screen",
     "Help", "Aide", "Ayuda", "Hilfe", "Aiuto"),
    (40, "main menu item 1 (best scores); title of the records screen",
     "Records", "Records", "Récords", "Rekorde", "Record"),
    (41, "help page 2: key 3 (throttle 3)",
     "Full throttle", "Plein gaz", "Máxima potencia", "Vollgas", "Massima spinta"),
    (43, "help page 10, after the red target-arrow triangle, in brackets",
     ARROW_GAP + ": nearest target",
     ARROW_GAP + ": cible proche",
     ARROW_GAP + ": objetivo cercano",
     ARROW_GAP + ": nächstes Ziel",
     ARROW_GAP + ": bersaglio vicino"),
    (44, "help page 5: how a mission fails",
     r"Hitting the ground\or an obstacle, or\being shot down,\fails the mission.",
     r"Toucher le sol ou un\obstacle, ou être\abattu, fait échouer\la mission.",
     r"Si chocas con el suelo\o un obstáculo, o te\derriban, la misión\fracasa.",
     r"Bodenberührung,\Hindernisse oder ein\Abschuss beenden die\Mission erfolglos.",
     r"Toccare il suolo o un\ostacolo, o essere\abbattuto, fa fallire\la missione."),
    (45, "help page 3, note in brackets: the right soft key aborts the mission",
     r"Right soft key:\abort the mission",
     r"Touche droite :\abandonner",
     r"Tecla derecha:\abandonar la misión",
     r"Rechte Softtaste:\Mission abbrechen",
     r"Tasto destro:\abbandona la missione"),
    (46, "help page 4: how a mission is cleared (score 70)",
     r"Score 70 pts or more\to clear the mission.",
     r"Marquez 70 pts ou\plus pour réussir.",
     r"Consigue 70 ptos o\más para superarla.",
     r"Mit 70 Pkt oder mehr\ist sie geschafft.",
     r"Fai 70 pti o più\per superarla."),
    (47, "help tab 3 title (pages 6-10): the flight screen",
     "Display", "Écran", "Pantalla", "Anzeige", "Schermo"),
    (49, "flight message 4 (messages[4]); start message of the normal mission PMM1",
     r"Enemy squadron\approaching!",
     r"Escadrille ennemie\en approche !",
     r"¡Escuadrilla enemiga\aproximándose!",
     r"Feindliche Staffel\im Anflug!",
     r"Squadriglia nemica\in arrivo!"),
    (50, "main menu footer, bottom left: '*' opens the plane-stats screen",
     r"* key:\Aircraft data",
     r"Touche * :\données de l'avion",
     r"Tecla *:\datos del avión",
     r"Taste *:\Flugzeugdaten",
     r"Tasto *:\dati dell'aereo"),
    (51, "help page 3: name of the '*' key (switches weapon)",
     "* key", "Touche *", "Tecla *", "Taste *", "Tasto *"),
    (52, "options row 3: language (value: language name)",
     "Language", "Langue", "Idioma", "Sprache", "Lingua"),
    (54, "help page 3: what the key of index 74 does",
     "Fire", "Tirer", "Disparar", "Feuern", "Fuoco"),
    (55, "help page 1: up/down (or 5/8) pitch the nose",
     "Dive / climb", "Piqué / montée", "Picar / subir", "Sinken / Steigen", "Picchiata / salita"),
    (56, "loading screen (state 0)",
     "Loading...", "Chargement...", "Cargando...", "Lädt...", "Caricamento..."),
    (57, "help page 2: key 1 (throttle 1)",
     "Low speed", "Petite vitesse", "Velocidad baja", "Langsam", "Bassa velocità"),
    (58, "help page 2: key 2 (throttle 2)",
     "Cruise speed", "Vitesse de croisière", "Velocidad de crucero", "Reisetempo", "Velocità di crociera"),
    (59, "first-clear screen (state 19) title, large font",
     r"Congratulations!\Mission cleared",
     r"Félicitations !\Mission réussie",
     r"¡Enhorabuena!\Misión superada",
     r"Glückwunsch!\Mission geschafft",
     r"Complimenti!\Missione compiuta"),
    (61, "end verdict: cleared (score 70 or more); the score line follows",
     "Mission complete!", "Mission réussie !", "¡Misión cumplida!", "Mission erfüllt!", "Missione compiuta!"),
    (62, "help page 10: the weapon label (indices 101/102) explained",
     r"GUN or MISSILE;\the * key switches.",
     r"CANON ou MISSILE ;\touche * pour changer.",
     r"CAÑÓN o MISIL;\la tecla * cambia.",
     r"KANONE oder RAKETE;\Taste * wechselt.",
     r"CANNONE o MISSILE;\il tasto * cambia."),
    (63, "end verdict: failed (score below 70, or shot down)",
     "Mission failed", "Mission échouée", "Misión fallida", "Mission gescheitert", "Missione fallita"),
    (64, "difficulty screen (state 17): first row",
     "Select difficulty", "Difficulté", "Elige dificultad", "Schwierigkeit", "Difficoltà"),
    (65, "flight message 0 (messages[0]); start message of the easy mission PMM0",
     r"Mission start!\Destroy the enemy!",
     r"Début de mission !\Détruisez l'ennemi !",
     r"¡Comienza la misión!\¡Destruye al enemigo!",
     r"Missionsstart!\Vernichte den Feind!",
     r"Inizio missione!\Distruggi il nemico!"),
    (68, "help page 4: the goal of a mission",
     r"Shoot down enemy\planes and destroy\ground targets.",
     r"Abattez les avions\ennemis et détruisez\les cibles au sol.",
     r"Derriba los aviones\enemigos y destruye\los objetivos.",
     r"Schieß Feindflieger\ab und zerstöre\die Bodenziele.",
     r"Abbatti gli aerei\nemici e distruggi\i bersagli a terra."),
    (69, "flight message 3 (messages[3]); shown when the enemy ace is shot down",
     "Enemy ace down!",
     "As ennemi abattu !",
     r"¡As enemigo\derribado!",
     r"Feindliches Ass\abgeschossen!",
     "Asso nemico abbattuto!"),
    (71, "options row 1 value, bit 2 clear: up key dives",
     "Normal", "Normal", "Normal", "Normal", "Normale"),
    (72, "difficulty 1 (difficulty screen and records table)",
     "Normal", "Normal", "Normal", "Mittel", "Normale"),
    (73, "options rows 0 and 2 value when the bit is set: off",
     "Off", "Non", "No", "Aus", "No"),
    (74, "help page 3: name of the fire key (select key, or left soft key)",
     "Centre key", "Touche centrale", "Tecla central", "Mitteltaste", "Tasto centrale"),
    (75, "options rows 0 and 2 value when the bit is clear: on",
     "On", "Oui", "Sí", "An", "Sì"),
    (76, "difficulty screen: label before the plane name (texts[76] + ': ' + name)",
     "Aircraft", "Avion", "Avión", "Flugzeug", "Aereo"),
    (78, "main menu item 2 (options); title of the options screen",
     "Options", "Options", "Opciones", "Optionen", "Opzioni"),
    (79, "help page 9: the score explained",
     r"Your score. 70 pts\clear the mission.",
     r"Votre score. Il faut\70 pts pour réussir.",
     r"Tu puntuación. Con\70 ptos la superas.",
     r"Deine Punkte. 70 Pkt\bestehen die Mission.",
     r"Il tuo punteggio.\70 pti per superarla."),
    (80, "title screen (state 3): prompt",
     "Press any key", "Appuyez sur une touche", "Pulsa una tecla", "Taste drücken", "Premi un tasto"),
    (82, "score unit: HUD ' 40pts', records table, end message, help page 9",
     "pts", "pts", "ptos", "Pkt", "pti"),
    (83, "help page 6 ('@0' radar): label",
     "Radar", "Radar", "Radar", "Radar", "Radar"),
    (84, "label of the command that aborts a flight (new Command(texts[84]))",
     "Abort", "Abandon", "Abandonar", "Abbrechen", "Abbandona"),
    (85, "plane-stats screen footer, in brackets: arrow keys turn the view",
     r"Arrow keys:\turn the aircraft",
     r"Flèches :\tourner l'avion",
     r"Flechas:\girar el avión",
     r"Pfeiltasten:\Flugzeug drehen",
     r"Frecce:\ruota l'aereo"),
    (88, "label of the retry command (new Command(texts[88]))",
     "Retry", "Réessayer", "Reintentar", "Nochmal", "Riprova"),
    (91, "options row 0: sound (value: index 75 or 73)",
     "Sound", "Son", "Sonido", "Ton", "Audio"),
    (92, "plane-stats screen: speed rating row",
     "Speed", "Vitesse", "Velocidad", "Tempo", "Velocità"),
    (93, "help page 2: key 0 (throttle 0; the plane slows and stalls)",
     "Throttle off", "Gaz coupés", "Motor al mínimo", "Schub aus", "Motore al minimo"),
    (94, "help page 10: label of the weapon readout",
     "Weapon", "Arme", "Arma", "Waffe", "Arma"),
    (95, "first-clear screen (state 19), first prompt (cursor 0): not all cleared yet",
     r"Try the other\difficulties too!",
     r"Essayez aussi les\autres difficultés !",
     r"¡Prueba también las\otras dificultades!",
     r"Versuch auch die\anderen Stufen!",
     r"Prova anche gli\altri livelli!"),
    (97, "options row 1 value, bit 2 set: pitch reversed",
     "Reversed", "Inversé", "Invertido", "Umgekehrt", "Invertito"),
    (98, "plane-stats screen: turning rating row; help page 1: left/right (or 7/9) bank",
     "Turning", "Virage", "Giro", "Kurvenflug", "Virata"),
    (99, "options row 2: vibration (value: index 75 or 73)",
     "Vibration", "Vibreur", "Vibración", "Vibration", "Vibrazione"),
    (101, "flight HUD weapon label, gun mode (plane with gun and missile)",
     "GUN", "CANON", "CAÑÓN", "KANONE", "CANNONE"),
    (102, "flight HUD weapon label, missile mode (green box)",
     "MISSILE", "MISSILE", "MISIL", "RAKETE", "MISSILE"),
]


def text_table():
    """Returns {language: [109 strings]}; unused indices hold UNUSED."""
    table = {lang: [UNUSED] * TEXT_COUNT for lang in LANGUAGES}
    seen = set()
    for row in TEXTS:
        index, _where, *values = row
        if index in seen or not 0 <= index < TEXT_COUNT or len(values) != len(LANGUAGES):
            raise ValueError("bad text row %r" % (row,))
        seen.add(index)
        for lang, value in zip(LANGUAGES, values):
            table[lang][index] = value
    return table


def modified_utf8(text):
    """Bytes of DataOutputStream.writeUTF(text): length, then modified UTF-8."""
    out = bytearray()
    units = text.encode("utf-16-be")
    for i in range(0, len(units), 2):
        c = (units[i] << 8) | units[i + 1]
        if 0x0001 <= c <= 0x007F:
            out.append(c)
        elif c <= 0x07FF:
            out += bytes((0xC0 | (c >> 6), 0x80 | (c & 0x3F)))
        else:
            out += bytes((0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)))
    if len(out) > 0xFFFF:
        raise ValueError("string too long for writeUTF")
    return struct.pack(">H", len(out)) + bytes(out)


def language_file(strings):
    return b"".join(modified_utf8(s) for s in strings)


# ---------------------------------------------------------------------------
# JO01.PDT: the plane (load step 20)
# ---------------------------------------------------------------------------
# Layout, big-endian, 64 bytes:
#   byte    weaponFlags   bit 1 gun, bit 2 missiles (both: '*' switches)
#   byte    kind          read, not used by the game
#   20 B    name          shown on the plane-stats and difficulty screens
#                         (String(data, 2, 20).trim(), so NUL padding is fine)
#   byte    gunDamage     hit points one gun round takes from an enemy
#   byte    missileDamage hit points one missile takes from an enemy
#   4 int   speeds        target speed per throttle key 0..3; travel per frame
#                         is speed * 6 units. Throttle 0 aims at 0 (and the
#                         code never reads speeds[0]).
#   3 int   turnRates     [0] pitch per frame, [1] not read, [2] roll per
#                         frame, in 4096-per-turn units
#   int     acceleration  most the speed changes per frame
#   int     minSpeed      at or below it, with throttle 0, the plane stalls
#   int     armor         starting hit points
# Plane-stats gauges: armor 100-200, speeds[3] 150-250,
# turnRates[0] + turnRates[2] 200-300, gunDamage + missileDamage / 2 0-35.
PLANE = dict(
    weapon_flags=3,
    kind=1,
    name="ZR-7",
    gun_damage=10,
    missile_damage=30,          # firepower 10 + 30 / 2 = 25 of 35
    speeds=(0, 110, 160, 220),  # 660, 960, 1320 units per frame
    turn_rates=(110, 60, 150),  # pitch 110 + roll 150 = 260
    acceleration=6,
    min_speed=70,
    armor=150,
)


def plane_file(p):
    name = p["name"].encode("ascii")
    data = struct.pack(">bb20sbb4i3i3i",
                       p["weapon_flags"], p["kind"], name.ljust(20, b"\0"),
                       p["gun_damage"], p["missile_damage"],
                       *p["speeds"], *p["turn_rates"],
                       p["acceleration"], p["min_speed"], p["armor"])
    assert len(data) == 64
    return data


# ---------------------------------------------------------------------------
# PMM0.BIN .. PMM2.BIN: missions (loadMission), big-endian
# ---------------------------------------------------------------------------
# World: y is height, the ground is y = 0 (touching it crashes), a start above
# y 100 is airborne. Angles are 4096 per turn; yaw 0 flies toward +z and yaw
# 2048 toward -z. Things farther than 30000 are not drawn; the radar reaches
# about 80000 on the level. Player travel is 660..1320 per frame.
#
# File layout:
#  header, 36 bytes
#   20 B  mission name (cut at the first NUL; not shown by the game)
#   short settings[0]  time limit: the clock shows it as seconds and it runs
#                      down 1 per 10 frames
#   5 B   skipped
#   byte  settings[1]  (byte % 2) read, not used by the game
#   byte  settings[2]  number of 20-byte message names; at least 6, as
#                      mission setup overwrites names 0..5 with texts
#                      65, 3, 32, 69, 49, 0
#   byte  settings[3]  number of obstacles
#   byte  settings[4]  number of enemies + 1
#   byte  settings[5]  message shown at the start (index into the names), or
#                      negative for none
#   short settings[6]  enemies active at the start (the first ones); each
#                      kill brings in the next waiting one
#   byte  settings[7]  kills of boss-flagged enemies that end the mission
#   1 B   skipped
#  names: settings[2] x 20 bytes
#  obstacles: settings[3] x 20 bytes
#   int x, y, z        centre; flying into radius of it is a crash
#   short rot x, y, z  drawn rotation
#   byte  model        (byte % 4) figure 2 + model: must be 0 or 1
#   byte  radius / 100
#  block, 28 bytes
#   int x, y, z        start position
#   short pitch, yaw   start angles (& 0xfff)
#   7 B   skipped
#   byte  radius / 100 the player's radius against enemy shots
#   4 B   skipped
#  enemies: (settings[4] - 1) x 28 bytes
#   int x, y, z        position; y < 0 asks for a random spawn around the
#                      player, then x is the spawn radius (must not be 0)
#   short pitch, yaw   starting angles
#   short speed / 6    units per frame (flying ones go 1.5 times that)
#   short score        added on a kill
#   byte  kind         1 flying, 2 ground (turns 20 per frame, moves speed per
#                      frame); bit 0x80 flags a boss (see settings[7])
#   byte  skill        roll 4x and pitch 3x this per frame (pitch doubled on
#                      easy); fires only above 2; 8 or more may loop. The
#                      angles are read back through lookupTrig, which drops a
#                      step under 21, so both steps must reach 21 to turn
#   byte  hit points   (unsigned)
#   byte  radius / 100 hit radius against the player's shots
#   byte  model        (byte % 4) figure 2 + model: must be 0 or 1
#   byte  message      name shown when it is killed, or negative for none
#   byte  shot damage  (flying enemies' shots do twice this)
#   1 B   skipped

# Message indices (mission setup fills names 0..5 with these texts).
MSG_START_EASY = 0      # texts[65]
MSG_PLANE_DOWN = 1      # texts[3]
MSG_GROUND_DOWN = 2     # texts[32]
MSG_ACE_DOWN = 3        # texts[69]
MSG_START_NORMAL = 4    # texts[49]
MSG_START_HARD = 5      # texts[0]
MESSAGE_NAMES = ["START", "PLANE DOWN", "TARGET DOWN", "ACE DOWN",
                 "SQUADRON", "ACE SPOTTED"]

FLYING = 1
GROUND = 2
RANDOM = -1  # y of an enemy that spawns at random around the player


def plane(x, y, z, yaw, speed, score, skill, hp, damage, message=MSG_PLANE_DOWN,
          boss=False, radius=800):
    """A flying enemy. With y == RANDOM, x is the spawn radius."""
    return dict(pos=(x, y, z), pitch=0, yaw=yaw, speed=speed, score=score,
                kind=FLYING, boss=boss, skill=skill, hp=hp, radius=radius,
                model=0, message=message, damage=damage)


def ground(x, z, yaw, score, skill, hp, damage, speed=0, radius=1000):
    """A ground target at height 0; skill 3 makes it fire, 0 keeps it quiet."""
    return dict(pos=(x, 0, z), pitch=0, yaw=yaw, speed=speed, score=score,
                kind=GROUND, boss=False, skill=skill, hp=hp, radius=radius,
                model=1, message=MSG_GROUND_DOWN, damage=damage)


def tower(x, z, height=1000, radius=1000):
    """An obstacle standing on the ground."""
    return dict(pos=(x, height, z), rot=(0, 0, 0), model=1, radius=radius)


# Flying enemies go 1.5 times their speed: faster than the plane at its start
# throttle (660 on easy, 960 otherwise), so that they come back after passing
# it, and slower than its top speed (1320).
MISSIONS = [
    # Easy: slow, sluggish planes that shoot little; 100 points in all.
    dict(file="PMM0.BIN", name="TRAINING SORTIE", time=240,
         start=(0, 3000, 0), start_angles=(0, 0), player_radius=500,
         start_message=MSG_START_EASY, boss_kills=0, initial=6,
         obstacles=[tower(4000, 26000), tower(-5000, 34000)],
         enemies=[
             plane(-4000, 3500, 18000, 2048, speed=540, score=10, skill=7, hp=20, damage=3),
             plane(5000, 4000, 22000, 2048, speed=540, score=10, skill=7, hp=20, damage=3),
             plane(0, 5000, 30000, 2048, speed=540, score=10, skill=7, hp=20, damage=3),
             ground(2000, 28000, 0, score=10, skill=0, hp=30, damage=0),
             ground(-3000, 32000, 1024, score=10, skill=3, hp=30, damage=4),
             ground(6000, 36000, 0, score=10, skill=0, hp=30, damage=0),
             # reinforcements, one per kill
             plane(16000, RANDOM, 0, 2048, speed=540, score=20, skill=7, hp=20, damage=3),
             plane(16000, RANDOM, 0, 2048, speed=540, score=20, skill=7, hp=20, damage=3),
         ]),
    # Normal: faster planes, more anti-aircraft fire, an ace among the
    # reinforcements; 100 points in all.
    dict(file="PMM1.BIN", name="BORDER PATROL", time=210,
         start=(0, 4000, 0), start_angles=(0, 0), player_radius=700,
         start_message=MSG_START_NORMAL, boss_kills=0, initial=7,
         obstacles=[tower(3000, 24000), tower(-6000, 30000), tower(8000, 38000, 1500, 1500)],
         enemies=[
             plane(-6000, 4500, 20000, 2048, speed=780, score=10, skill=10, hp=30, damage=4),
             plane(6000, 5000, 20000, 2048, speed=780, score=10, skill=10, hp=30, damage=4),
             plane(-2000, 6000, 28000, 2048, speed=780, score=10, skill=10, hp=30, damage=4),
             plane(3000, 3500, 32000, 2048, speed=780, score=10, skill=10, hp=30, damage=4),
             ground(1000, 30000, 0, score=10, skill=3, hp=40, damage=5),
             ground(-4000, 36000, 2048, score=10, skill=3, hp=40, damage=5),
             ground(5000, 40000, 0, score=10, skill=0, hp=40, damage=0, speed=60),
             # reinforcements, one per kill
             plane(18000, RANDOM, 0, 2048, speed=780, score=10, skill=10, hp=30, damage=4),
             plane(20000, RANDOM, 0, 2048, speed=840, score=20, skill=11, hp=60, damage=5,
                   message=MSG_ACE_DOWN),
         ]),
    # Hard: fast planes that loop, armed convoys, and a boss ace. The ace is
    # the last reinforcement, so it comes in at the third kill; shooting it
    # down ends the mission (boss_kills 1) with at least 30 + 40 = 70 points.
    dict(file="PMM2.BIN", name="ACE HUNT", time=180,
         start=(0, 5000, 0), start_angles=(0, 0), player_radius=900,
         start_message=MSG_START_HARD, boss_kills=1, initial=8,
         obstacles=[tower(2000, 22000), tower(-7000, 28000, 1500, 1500),
                    tower(7000, 34000), tower(-1000, 42000, 2000, 2000)],
         enemies=[
             plane(-7000, 5000, 18000, 2048, speed=840, score=10, skill=11, hp=40, damage=5),
             plane(7000, 5500, 18000, 2048, speed=840, score=10, skill=11, hp=40, damage=5),
             plane(0, 7000, 24000, 2048, speed=840, score=10, skill=11, hp=40, damage=5),
             plane(-4000, 4000, 30000, 2048, speed=840, score=10, skill=11, hp=40, damage=5),
             plane(5000, 6000, 34000, 2048, speed=840, score=10, skill=11, hp=40, damage=5),
             ground(-2000, 32000, 0, score=10, skill=3, hp=40, damage=6),
             ground(4000, 38000, 1024, score=10, skill=3, hp=40, damage=6, speed=60),
             ground(-6000, 44000, 3072, score=10, skill=3, hp=40, damage=6, speed=60),
             # reinforcements, one per kill; the ace last
             plane(18000, RANDOM, 0, 2048, speed=840, score=10, skill=11, hp=40, damage=5),
             plane(18000, RANDOM, 0, 2048, speed=840, score=10, skill=11, hp=40, damage=5),
             plane(20000, RANDOM, 0, 2048, speed=870, score=40, skill=12, hp=80, damage=6,
                   message=MSG_ACE_DOWN, boss=True),
         ]),
]


def scaled(value, unit, what):
    if value % unit:
        raise ValueError("%s %d is not a multiple of %d" % (what, value, unit))
    return value // unit


def mission_file(m):
    out = bytearray()
    enemies, obstacles = m["enemies"], m["obstacles"]
    assert len(MESSAGE_NAMES) >= 6 and len(enemies) + 1 <= 127 and len(obstacles) <= 127
    assert 0 < m["initial"] <= len(enemies)
    out += struct.pack(">20sh5xbbbbbhbx",
                       m["name"].encode("ascii").ljust(20, b"\0"), m["time"],
                       0, len(MESSAGE_NAMES), len(obstacles), len(enemies) + 1,
                       m["start_message"], m["initial"], m["boss_kills"])
    for name in MESSAGE_NAMES:
        out += name.encode("ascii").ljust(20, b" ")
    for o in obstacles:
        assert o["model"] in (0, 1)
        out += struct.pack(">iiihhhbb", *o["pos"], *o["rot"], o["model"],
                           scaled(o["radius"], 100, "obstacle radius"))
    out += struct.pack(">iiihh7xb4x", *m["start"], *m["start_angles"],
                       scaled(m["player_radius"], 100, "player radius"))
    for e in enemies:
        assert e["model"] in (0, 1) and e["kind"] in (FLYING, GROUND)
        assert 0 <= e["message"] < len(MESSAGE_NAMES) or e["message"] < 0
        if e["pos"][1] < 0:
            assert e["pos"][0] != 0, "a random spawn needs a non-zero radius"
        if e["kind"] == FLYING:
            assert e["speed"] != 0, "a flying enemy needs a speed"
        out += struct.pack(">iiihhhhBbBbbbbx", *e["pos"], e["pitch"], e["yaw"],
                           scaled(e["speed"], 6, "enemy speed"), e["score"],
                           e["kind"] | (0x80 if e["boss"] else 0), e["skill"], e["hp"],
                           scaled(e["radius"], 100, "enemy radius"), e["model"],
                           e["message"], e["damage"])
    return bytes(out)


# ---------------------------------------------------------------------------
# Placeholders for the missing art and sounds
# ---------------------------------------------------------------------------
# Image.createImage("/" + name + ".GIF"): a transparent GIF of the size the
# layout code assumes (it places several of them by getWidth/getHeight).
IMAGES = [
    ("JPAF176Y", 54, 52),     # 0 altitude panel, bottom right
    ("JPAG176Y", 12, 64),     # 1 altitude tape (32-pixel period, 30 shown)
    ("JPDF176Y", 76, 18),     # 2 compass frame, top centre
    ("JPDG176Y", 128, 10),    # 3 compass strip (128 pixels per turn)
    ("JPR_176", 48, 48),      # 4 radar (centre 23, radius 22)
    ("JPSF_176Y", 50, 36),    # 5 speed panel, bottom left
] + [("JPSL176_%d" % d, 9, 12) for d in range(10)] + [  # 6..15 digits 0..9
    ("GGTR176_02", 176, 64),  # 16 title
    ("GGTR_ITA", 176, 64),    # 17 title for language entries 4..7
    ("GGTS", 16, 16),         # 18 reticle, centred
    ("GGE176", 176, 220),     # 19 first-clear picture, centred
]
FIGURES = ["fj39a03", "NewGround01", "F16C128_01"]   # + ".MBAC" (entries 2 and 3 share one)
TEXTURES = ["JO01", "GM1M", "F16C_128_04", "F16C_128_02", "GM1B", "GTE", "GTM", "GTC"]  # + ".BMP"
# Manager.createPlayer(stream, "audio/midi"); played by restartPlayer(i):
# 0 gun, 1 missile, 2 hit, 3 explosion.
SOUNDS = [("FSE01", 84), ("FSE02", 72), ("FSE03", 60), ("FSE04", 43)]  # (name, MIDI note)


def lzw_gif_data(pixels, min_code_size):
    """GIF LZW coding of a list of colour indices, packed into sub-blocks."""
    clear, end = 1 << min_code_size, (1 << min_code_size) + 1
    bits = []  # (code, width)

    def reset():
        return {}, end + 1, min_code_size + 1

    table, next_code, width = reset()
    bits.append((clear, width))
    prefix = pixels[0]
    for p in pixels[1:]:
        key = (prefix, p)
        if key in table:
            prefix = table[key]
            continue
        bits.append((prefix, width))
        if next_code < 4096:
            table[key] = next_code
            next_code += 1
            if next_code > (1 << width) and width < 12:
                width += 1
        else:
            bits.append((clear, width))
            table, next_code, width = reset()
        prefix = p
    bits.append((prefix, width))
    # The decoder adds one more entry on reading the last code.
    if next_code < 4096:
        next_code += 1
        if next_code > (1 << width) and width < 12:
            width += 1
    bits.append((end, width))
    acc = nbits = 0
    raw = bytearray()
    for code, w in bits:
        acc |= code << nbits
        nbits += w
        while nbits >= 8:
            raw.append(acc & 0xFF)
            acc >>= 8
            nbits -= 8
    if nbits:
        raw.append(acc & 0xFF)
    out = bytearray()
    for i in range(0, len(raw), 255):
        chunk = raw[i:i + 255]
        out.append(len(chunk))
        out += chunk
    out.append(0)
    return bytes(out)


def blank_gif(width, height, pixels=None):
    """A GIF89a whose colour 0 is transparent; blank unless pixels are given."""
    if pixels is None:
        pixels = [0] * (width * height)
    palette = b"\x00\x00\x00" + b"\xff\xff\xff"  # 2 colours: black, white
    return (b"GIF89a" + struct.pack("<HHBBB", width, height, 0x80, 0, 0) + palette
            + b"\x21\xf9\x04\x01\x00\x00\x00\x00"          # colour 0 transparent
            + b"\x2c" + struct.pack("<HHHHB", 0, 0, width, height, 0)
            + bytes([2]) + lzw_gif_data(pixels, 2) + b"\x3b")


def blank_bmp(width=8, height=8):
    """An uncompressed 8-bit BMP with a 256-colour palette, all colour 0 (black)."""
    row = (width + 3) & ~3
    palette = b"".join(bytes((i, i, i, 0)) for i in range(256))
    offset = 14 + 40 + len(palette)
    size = offset + row * height
    return (b"BM" + struct.pack("<IHHI", size, 0, 0, offset)
            + struct.pack("<IiiHHIIiiII", 40, width, height, 1, 8, 0, row * height,
                          2835, 2835, 256, 0)
            + palette + bytes(row * height))


def one_note_midi(note):
    """A format-0 Standard MIDI file: one short note on channel 1."""
    track = (b"\x00\xff\x51\x03\x07\xa1\x20"   # tempo 500000 us per quarter
             + b"\x00\xc0\x7f"                 # program 128 (gunshot)
             + b"\x00\x90" + bytes((note, 100))
             + b"\x30\x80" + bytes((note, 64))  # 48 ticks later: off
             + b"\x00\xff\x2f\x00")            # end of track
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


# The stand-in Figure only reads the resource; these bytes are no model.
FIGURE_PLACEHOLDER = b"MB\x00\x00"


def all_files():
    files = {}
    texts = text_table()
    for lang in LANGUAGES:
        files[lang + ".bin"] = language_file(texts[lang])
    files["JO01.PDT"] = plane_file(PLANE)
    for m in MISSIONS:
        files[m["file"]] = mission_file(m)
    for name, w, h in IMAGES:
        files[name + ".GIF"] = blank_gif(w, h)
    for name in FIGURES:
        files[name + ".MBAC"] = FIGURE_PLACEHOLDER
    for name in TEXTURES:
        files[name + ".BMP"] = blank_bmp()
    for name, note in SOUNDS:
        files[name + ".mid"] = one_note_midi(note)
    return files


def main(argv):
    here = os.path.dirname(os.path.abspath(__file__))
    out_dir = argv[1] if len(argv) > 1 else os.path.join(here, os.pardir, "src", "main", "resources")
    out_dir = os.path.normpath(out_dir)
    os.makedirs(out_dir, exist_ok=True)
    files = all_files()
    for name in sorted(files):
        with open(os.path.join(out_dir, name), "wb") as f:
            f.write(files[name])
    print("wrote %d files to %s" % (len(files), out_dir))


if __name__ == "__main__":
    main(sys.argv)
